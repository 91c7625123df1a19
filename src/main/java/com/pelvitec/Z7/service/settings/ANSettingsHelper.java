package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.token.ShortRecord;

import java.util.Date;
import java.util.HashMap;

public class ANSettingsHelper {
	private static final String TAG = "ANSettingsHelper";
	
	private static HashMap<String, Z7Setting> settingsByKey = new HashMap<String, Z7Setting>();
	
	static {
		/* Global Settings */
		settingsByKey.put("list_log_level",						new Z7Setting((short) 0, 	0, 	14));
		settingsByKey.put("checkbox_allow_log_download",		new Z7Setting((short) 0, 	0, 	8));
		settingsByKey.put("push_default_always_on_home",		new Z7Setting((short) 0, 	0, 	1));
		settingsByKey.put("checkbox_quiet_time_roaming",		new Z7Setting((short) 0, 	0, 	2));
		settingsByKey.put("checkbox_quiet_time_low_power",		new Z7Setting((short) 0, 	0, 	18));
		settingsByKey.put("checkbox_quiet_time_nights",			new Z7Setting((short) 0, 	0, 	24));
		settingsByKey.put("checkbox_quiet_time_weekends",		new Z7Setting((short) 0, 	0, 	22));
		settingsByKey.put("long_quiet_time_weekdays_push_start",	new Z7Setting((short) 0,	0, 	3));
		settingsByKey.put("long_quiet_time_weekdays_push_stop",	new Z7Setting((short) 0, 	0, 	4));
		settingsByKey.put("long_quiet_time_weekend_push_start",	new Z7Setting((short) 0, 	0, 	5));
		settingsByKey.put("long_quiet_time_weekend_push_stop",	new Z7Setting((short) 0, 	0, 	6));
		settingsByKey.put("push_weekdays",						new Z7Setting((short) 0, 	0, 	7));

		/* Engine Data Settings */
		settingsByKey.put("pref_truc_time",						new Z7Setting((short) 256, 	0, 	1));
		settingsByKey.put("pref_trunc_size",					new Z7Setting((short) 256, 	0, 	2));
		settingsByKey.put("pref_email_format",					new Z7Setting((short) 256, 	0, 	8));
		settingsByKey.put("checkbox_use_sig_new_emails",		new Z7Setting((short) 256, 	0, 	7));
		settingsByKey.put("edittext_preference_user_sig",		new Z7Setting((short) 256, 	0, 	6));
		settingsByKey.put("hidden_pref_max_attachment_size",	new Z7Setting((short) 256,	0,	19));

		settingsByKey.put("edittext_preference_sender_name",	new Z7Setting((short) 256, 	0,	24));
		
		/*System BehaviorSettings*/
		settingsByKey.put("hidden_preference_announce_me",		new Z7Setting((short) 283,	0, 	1));
	}
	
	/**
	 * Returns null for keys not in the table. Callers must handle that, as
	 * createValueForZ7Settings(String, Object) does.
	 */
	public static Z7Setting mapKeyToSetting(String key) {
		return settingsByKey.get(key);
	}
	
	/** Create a settings value that is appropriate for the settings operations on the native settings database
	 * 
	 * @param setting	the Z7Setting object that is identified by the preference key (caller must know)
	 * @param prefValue	the value that was returned from a Preference Screen
	 * @return the correct value for use as a "value" parameter in ANSetting... methods
	 */
	public static Object createValueForPreferences(Z7Setting setting, Object prefValue) {
		Object retValue = prefValue;
		switch(setting.getContentId()) {
			
		case 256:
			switch(setting.getProperty()) {
			
			default:
				break;
			}
			break;
			
		case 0:
			switch(setting.getProperty()) {
			case 1:
			case 2:
			case 23:
			case 24:
					// Boolean flags are stored negated
					retValue = !((Boolean) retValue);
					break;
			case 3:
			case 4:
			case 5:
			case 6:
					if (retValue instanceof Integer) {
						// A bare Integer is taken as hours since the epoch, so 9 becomes a Date at
						// 09:00 UTC on the epoch day.
						retValue = new Date((long) ((Integer) retValue).intValue() * 3600 * 1000); 
					}			
					// Minutes past midnight UTC, from epoch millis. For example, 25h30m past the
					// epoch gives 1530 % 1440 = 90.
					long minutes = (((((Date) retValue).getTime() / 1000) / 60) % 1440);	// number of minutes in the current day
					// Times before the epoch give a negative remainder. Adding 1440 maps -30 to
					// 1410, keeping the result in 0..1439.
					if (minutes < 0) {
						// treat negative minutes
						minutes += (24 * 60);
					}
					retValue = new Long(minutes);
					break;
			case 7:
				if (retValue instanceof Integer) {
					// Properly convert to Short
					retValue = new Short(((Integer) retValue).shortValue());
				} else {
					retValue = (Short) retValue;
				}
				break;
			case 14:
				// Log level is handed to preferences as a string
				retValue = retValue.toString();
				break;
			case 17:
				// Paired with new ShortRecord((Short) value) in createValueForZ7Settings.
				retValue = ((ShortRecord) retValue).getStandardBias();
				break;
			default:
				break;
			}
			break;
			
		case 283:
			switch(setting.getProperty()) {
			
			default:
				break;
			}
			break;
		}
		return retValue;
	}
	
	/** Create values of appropriate types for Z7Settings (and Z7BehaviorSettings) set/get, from preference values
	 * 
	 * @param prefKey 
	 * @param prefValue
	 * @return value with correct type for ENGINE_SETTINGS_BEGIN, etc
	 */
	public static Object createValueForZ7Settings(String prefKey, Object prefValue) {
		Z7Setting setting = mapKeyToSetting(prefKey);
		Object retValue;
		// Unknown keys pass through unchanged.
		if (setting == null) {
			retValue = prefValue;
		} else {
			retValue = createValueForZ7Settings(setting, prefKey, prefValue);
		}
		return retValue;
	}

	/** Create values of appropriate types for Z7Settings (and Z7BehaviorSettings) set/get, from preference values
	 * 
	 * @param setting 
	 * @param prefValue
	 * @return value with correct type for ENGINE_SETTINGS_BEGIN, etc
	 */
	public static Object createValueForZ7Settings(Z7Setting setting, String prefKey, Object preffValue) {
		Z7Logger.v(TAG, "Creating a value object for '"+prefKey+"' / '"+preffValue+"'");
		Object retValue = preffValue;		// Will fall through and return this if no conversion is necessary
		switch(setting.getContentId()) {
			
		case 256:
			setting.getProperty();
			switch(setting.getProperty()) {
			case 1:
			case 2:
				// Truncation settings are stored as integers
				if (retValue instanceof Number) {
					retValue = ((Number) retValue).intValue();
				} else if (retValue instanceof String) {
					// A non-numeric string throws NumberFormatException here.
					retValue = Integer.parseInt((String) retValue);
				}
				break;
			default:
				break;
			}
			break;
			
		case 283:
			setting.getProperty();
			switch(setting.getProperty()) {
			case 1:
				retValue = ((Boolean) retValue).booleanValue();
				break;
			default:
				break;
			}
			break;
			
		case 0:
			switch(setting.getProperty()) {
			case 1:
			case 2:
			case 23:
			case 24:
				// Boolean flags are stored negated
				retValue = !((Boolean) retValue);
				break;
			case 3:
			case 4:
			case 5:
			case 6:
				// Reverse of the minutes-of-day conversion. 540 minutes becomes 540 * 60000 ms,
				// which is 09:00 UTC on the epoch day. The value must be a Long, or the cast
				// throws.
				retValue = new Date(((Long) retValue).longValue() * 60 * 1000);
				break;
			case 7:
				// Must convert Integer to Short here
				retValue = new Short(((Integer) retValue).shortValue());
				break;
			case 17:
				retValue = new ShortRecord((Short)retValue);
				break;
			case 14:
				// Throws NumberFormatException if the string is not a number in the short range.
				retValue = (Short.valueOf((String)retValue));
				break;
			default:
				break;
			}
			break;
			
		case 257:
		case 258:
		case 282:
			setting.getProperty();
			switch(setting.getProperty()) {
			default:
				break;
			}
			break;
		}
		return retValue;
	}
}
