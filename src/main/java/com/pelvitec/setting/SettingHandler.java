/*
 * Declares the callbacks SettingChain walks; a NOT_HANDLED result from one passes the setting on
 * to the next earlier handler.
 */
package com.pelvitec.setting;

import com.pelvitec.token.Result;
public interface SettingHandler {
	Result apply(Setting setting, Object value, Object context);
	
	Result applyFlags(Setting setting, Object value, short flags);
	
	Result applyAll(Setting setting, Object[] value, Object[] context);
	
	Result applyAllFlags(Setting setting, Object[] value, short[] flags);
	
	Result reset();
	
	Object[] values();
}
