/*
 * Single-method callback that hands an untyped result object to its implementer.
 */
package com.pelvitec.Z7.common;

public interface ResultCallback
{
	public void onResult(Object result);
}
