/*
 * Declares the per-content-type setting operations SettingChain implements; getSetting and
 * setValue default to getValue and dispatch, so implementers supply only the five abstract
 * methods.
 */
package com.pelvitec.setting;

import com.pelvitec.token.Result;
public interface SettingSink {
	public Result putValue(int context, int property, Object value, boolean flush);

	public Result flush();

	public Object getValue(int context, int property, boolean flush);

	default Object getSetting(int context, int property, boolean flush) {
		return getValue(context, property, flush);
	}

	public void addHandler(SettingHandler handler);

	public Result dispatch(int context, int property, Object value, boolean flush);

	/** A value received for the setting, applied through the handlers like dispatch. */
	default Result setValue(int context, int property, Object value, boolean flush) {
		return dispatch(context, property, value, flush);
	}
}
