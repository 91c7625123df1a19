/*
 * Declares checking and applying a list of setting values, plus looking up, clearing and reporting
 * errors by error code and content type.
 */
package com.pelvitec.setting;

import com.pelvitec.token.Result;
import java.util.List;

public interface SettingValidator {
	public Result validateValues(List settingValues);
	
	public Result applyValues(List settingValues);
	
	public byte getErrorLevel(short errorCode);
	
	public Result clearError(short errorCode, short contentType);
	
	public Result reportError(short errorCode, short contentType);
}
