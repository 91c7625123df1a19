/*
 * Serves settings of content type 256 from stored preferences through SynchronizedConfiguration.
 * getValue is overridden so that properties 8 and 17 answer with fixed string lists, and handles
 * is widened to accept two more keys. The table also maps one preference to content type 0,
 * property 0, which is the same triple as SettingsStorageHandler.statusKey.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.config.PreferenceEntry;
import com.pelvitec.Z7.common.config.SynchronizedConfiguration;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.setting.Setting;
import com.pelvitec.setting.SettingValue;

import java.util.ArrayList;
import java.util.List;

public class EmailSettings extends SynchronizedConfiguration
{
    /**
     * Same triple as the connector_extra_features entry in the table; handles also accepts it by
     * equality, on top of whatever the base class matches.
     */
    protected static final Setting featureKey = new Setting((short) 256, 0, 16);
	// entries without a preference key are answered with fixed values in getValue
	private static final PreferenceEntry[] settings = {
		PreferenceEntry.create("pref_truc_time", (short) 256, 0, 1),
		PreferenceEntry.create("pref_trunc_size", (short) 256, 0, 2),
		PreferenceEntry.create("email_addresss", (short) 256, 0, 3),
		PreferenceEntry.create("email_folder_sync_mode", (short) 256, 0, 4),
		PreferenceEntry.create("email_sync_folder", (short) 256, 0, 5),
		PreferenceEntry.create("checkbox_use_sig_new_emails", (short) 256, 0, 7),
		PreferenceEntry.create("email_max_recipients", (short) 256, 0, 10),
		PreferenceEntry.create("email_block_mailing_lists", (short) 256, 0, 11),
		PreferenceEntry.create("email_to_only", (short) 256, 0, 15),
		PreferenceEntry.create("edittext_preference_sender_name", (short) 256, 0, 24),
		PreferenceEntry.create("email_exclusive_account", (short) 0, 0, 0),
		PreferenceEntry.create(null, (short) 256, 0, 17),
		PreferenceEntry.create("connector_extra_features", (short) 256, 0, 16),
		PreferenceEntry.create("pref_email_format", (short) 256, 0, 8),
		PreferenceEntry.create("hidden_pref_max_attachment_size", (short) 256, 0, 19),
	};

	public EmailSettings(Z7Preferences preferences) {
		super(preferences, settings, 256);
	}

	@Override
	public SettingValue getValue(Setting key, short defaultFlags)
	{
		final SettingValue result;
		// Property 8 lists the two MIME types in a fixed order, html first, and property 17 lists
		// its two names in the same way; in both cases the caller's flags pass through unchanged.
		if(key.getContentType() == 256 && key.getProperty() == 8)
		{
			final List<String> values = new ArrayList<String>();
			values.add("text/html");
			values.add("text/plain");
			result = new SettingValue((short) 256, 0, 8, values, defaultFlags);
		}
		else if(key.getContentType() == 256 && key.getProperty() == 17)
		{
			final List<String> values = new ArrayList<String>();
			values.add("reply-to");
			values.add("sender-name");
			result = new SettingValue((short) 256, 0, 17, values, defaultFlags);
		}
		else result = super.getValue(key, defaultFlags);
		return result;
	}

	@Override
	public boolean handles(Setting key) {
		// Keys equal to statusKey or featureKey are accepted even when the base check fails, so
		// callers that test handles before reading or writing do not treat them as unknown.
		return super.handles(key) || SettingsStorageHandler.statusKey.equals(key) || featureKey.equals(key);
	}
}
