/*
 * Registers one preference for content type 283, property 1 with SynchronizedConfiguration, but
 * getValue answers that property itself, so only other keys reach the base lookup.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.config.PreferenceEntry;
import com.pelvitec.Z7.common.config.SynchronizedConfiguration;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.setting.Setting;
import com.pelvitec.setting.SettingValue;

public class HiddenPreferenceSettings extends SynchronizedConfiguration
{
    private static final PreferenceEntry[] settings = {
        PreferenceEntry.create("hidden_preference_announce_me", (short) 283, 0, 1)
    };

	public HiddenPreferenceSettings(Z7Preferences preferences)
	{
		super(preferences, settings, 283);
	}

	@Override
	public SettingValue getValue(Setting key, short defaultFlag)
	{
		SettingValue result;
		// The stored preference is never consulted for this key: it always reads as false, with
		// the caller's flag.
		if(key.getContentType() == 283 && key.getProperty() == 1)
            result = new SettingValue((short) 283, 0, 1, false, defaultFlag);
		 else result = super.getValue(key, defaultFlag);
		return result;
	}

}
