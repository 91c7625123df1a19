/*
 * Callback interface that hands a single result object to onResult.
 */
package com.pelvitec.Z7.common.f;

public interface ResultCallback {

  public void onResult(final Object obj);
}
