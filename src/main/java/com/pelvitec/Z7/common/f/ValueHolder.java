/*
 * A ValueSupplier that always returns the object given at construction.
 */
package com.pelvitec.Z7.common.f;

public class ValueHolder implements ValueSupplier {

  private final Object value;

  public ValueHolder(Object value) {
    this.value = value;
  }

  @Override
  public Object getValue() {
    return value;
  }

}
