package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.config.PreferenceEntry;
import com.pelvitec.Z7.common.config.SynchronizedConfiguration;
import com.pelvitec.Z7.common.f.CommonUtils;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.ShortRecord;
import com.pelvitec.setting.Setting;
import com.pelvitec.setting.SettingValue;

/**
 * Maps quiet-time preference keys to setting ids in service 0, with special handling for ids 17
 * and 12.
 */
public class PushQuietTimeSettings extends SynchronizedConfiguration {
	/**
	 * Apart from 12, every id listed here is also requested in the id 12 blob built by getValue;
	 * keep the two in step.
	 */
	private static final PreferenceEntry[] SETTING_DEFINITIONS =
		{
				PreferenceEntry.create("checkbox_allow_log_download", (short) 0,
						0, 8),
				PreferenceEntry.create("list_log_level", (short) 0, 0,
						14),
				PreferenceEntry.create("push_weekdays", (short) 0, 0, 7),
				PreferenceEntry.create("long_quiet_time_weekdays_push_start",
						(short) 0, 0, 3),
				PreferenceEntry.create("long_quiet_time_weekdays_push_stop",
						(short) 0, 0, 4),
				PreferenceEntry.create("long_quiet_time_weekend_push_start",
						(short) 0, 0, 5),
				PreferenceEntry.create("long_quiet_time_weekend_push_stop",
						(short) 0, 0, 6),
				PreferenceEntry.create("push_default_always_on_home", (short) 0,
						0, 1),
				PreferenceEntry.create("checkbox_quiet_time_roaming", (short) 0,
						0, 2),
				PreferenceEntry.create("device_timezone", (short) 0, 0, 17),
				PreferenceEntry.create("checkbox_quiet_time_low_power", (short) 0, 0, 18),
				PreferenceEntry.create("checkbox_quiet_time_nights", (short) 0, 0, 24),
				PreferenceEntry.create("checkbox_quiet_time_weekends", (short) 0, 0, 22),
				PreferenceEntry.create("checkbox_quiet_time_weekends", (short) 0, 0, 23),
				// Id 12 requests all settings in one blob.
				PreferenceEntry.create(null, (short) 0, 0, 12) };

	public PushQuietTimeSettings(Z7Preferences preferences) {
		super(preferences, SETTING_DEFINITIONS, 0);
	}

	@Override
	public SettingValue getValue(Setting setting,
			short generalPurposeGetOptions) {

		// The timezone offset is sent in minutes.
		if (17 == setting.getId()) {
			// getRawOffset ignores daylight saving; e.g. 3600000 ms / 60000 = 60 minutes, which
			// fits easily in a short.
			int rawOffsetInMillis = CommonUtils.getDefaultTimeZone().getRawOffset();
			ShortRecord timezone = new ShortRecord((short) (rawOffsetInMillis / (60 * 1000)));
			return new SettingValue(setting.getService(), setting.getInfoType(),
					setting.getId(), timezone,
					generalPurposeGetOptions);
		}else if (12 != setting.getId())
		{
			// Every id except 17 and 12 is answered from the stored preferences.
			return super.getValue(setting, generalPurposeGetOptions);
		}

		// Each true entry requests one setting id; the whole blob is sent under id 12.
		final FeedEntry blob = new FeedEntry();
		blob.put(0, true);
		blob.put(1, true); // Always on homescreen
		blob.put(2, true); // Enable push notifications when roaming
		blob.put(3, true); // Push start time
		blob.put(4, true); // Push stop time
		blob.put(5, true); // Weekend push start time
		blob.put(6, true); // Weekend push stop time
		blob.put(7, true); // Push only on weekdays?
		blob.put(8, true); //Ask for checkbox state.
		blob.put(14, true); //Ask for list value.
		blob.put(17, true); // Client Timezone in minutes
		blob.put(18, true); // Enable low power scheme
		blob.put(22, true); // Long quiet time during weekends
		blob.put(23, true); // Long quiet time during weekends
		blob.put(24, true); //Long quiet time for nighttimes

		// Bit 0x40 is cleared from the options for the blob; SettingsMediator reads the same bit
		// from incoming values.
		return new SettingValue((short) 0, 0,
				12, blob, (short) (generalPurposeGetOptions & ~0x40));
	}
}
