/*
 * Maps CallbackType ordinals to switch case numbers, with Z7_CALLBACK_SEARCH_DONE mapped to 1 and
 * every other entry 0.
 */
package com.pelvitec.Z7.app.email;

import com.pelvitec.Z7.shared.CallbackType;

class SwitchMapHolder { 
	static final int[] $SwitchMap$com$seven$Z7$shared$CallbackType = new int[CallbackType.values().length];

	static {
		try {
			// If the constant is absent from CallbackType at run time, the NoSuchFieldError is
			// caught and the entry stays 0.
			$SwitchMap$com$seven$Z7$shared$CallbackType[CallbackType.Z7_CALLBACK_SEARCH_DONE.ordinal()] = 1;
		} catch (NoSuchFieldError e) { }
	}
}
