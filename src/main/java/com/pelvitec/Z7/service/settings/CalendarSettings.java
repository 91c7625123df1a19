/*
 * Serves settings of content type 257 from stored preferences by handing the key table to
 * SynchronizedConfiguration, and overrides getValue so two properties return constants instead.
 * Property 9 yields a one-item list holding "folders", and property 6 yields the integer 1, both
 * carrying the caller's flag unchanged. Any other key, including one of another content type, goes
 * to the base lookup.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.config.PreferenceEntry;
import com.pelvitec.Z7.common.config.SynchronizedConfiguration;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.setting.Setting;
import com.pelvitec.setting.SettingValue;

import java.util.ArrayList;
import java.util.List;

public class CalendarSettings extends SynchronizedConfiguration {
	// entries without a preference key are answered with fixed values in getValue
	private static final PreferenceEntry[] settings = {
		PreferenceEntry.create("calendar_max_age", (short) 257, 0, 1),
		PreferenceEntry.create("settings_email_truncation_kb", (short) 257, 0, 2),
		PreferenceEntry.create(null, (short) 257, 0, 9),
		PreferenceEntry.create("calendar_connector_features", (short) 257, 0, 8),
		PreferenceEntry.create(null, (short) 257, 0, 6),
	};

	public CalendarSettings(Z7Preferences preferences) {
		super(preferences, settings, 257);
	}

	@Override
	public SettingValue getValue(Setting key, short defaultFlag)
	{
		SettingValue result;
		// Content type and property must both match, so a key with property 9 but another content
		// type falls through to the base class.
		if(key.getContentType() == 257 && key.getProperty() == 9)
		{
			final List<String> values = new ArrayList<String>();
			values.add("folders");
			result = new SettingValue((short) 257, 0, 9, values, defaultFlag);
		}
		else if(key.getContentType() == 257 && key.getProperty() == 6)
		{
			result = new SettingValue((short) 257, 0, 6, Integer.valueOf(1), defaultFlag);
		}
		 else result = super.getValue(key, defaultFlag);
		return result;
	}
}
