/*
 * Declares an empty marker interface with no methods or fields.
 */
package com.pelvitec.sync;

public interface SyncMarker {
}
