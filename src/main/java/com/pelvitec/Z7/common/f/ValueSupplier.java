/*
 * Supplies an object on demand; ValueHolder returns a fixed one.
 */
package com.pelvitec.Z7.common.f;

public interface ValueSupplier {

  Object getValue();
}
