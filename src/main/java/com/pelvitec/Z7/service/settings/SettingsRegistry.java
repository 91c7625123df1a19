/*
 * Maps preference keys to Setting definitions and converts values between two forms, branching
 * first on the setting's service and then on its id. toStoredValue turns Dates into minutes of the
 * day, log levels into strings and records into shorts. createValue rebuilds Date, Short and
 * ShortRecord objects from those forms. coerceValue runs createValue for keys that have a
 * definition. A value with no matching branch passes through unchanged.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.token.ShortRecord;
import com.pelvitec.setting.Setting;

import java.util.Date;
import java.util.HashMap;

public class SettingsRegistry
{
    /**
     * The static block fills this once and later code only reads it; getDefinition returns null
     * for any key without an entry.
     */
    private static HashMap DEFINITIONS = new HashMap();

    static
    {
    	DEFINITIONS.put("list_log_level", new Setting((short) 0, 0, 14));
    	DEFINITIONS.put("checkbox_allow_log_download", new Setting((short) 0, 0, 8));
        DEFINITIONS.put("push_default_always_on_home", new Setting((short) 0, 0, 1)); 
        DEFINITIONS.put("checkbox_quiet_time_roaming", new Setting((short) 0, 0, 2)); 
        DEFINITIONS.put("checkbox_quiet_time_low_power", new Setting((short) 0, 0, 18)); 
        DEFINITIONS.put("checkbox_quiet_time_nights", new Setting((short) 0, 0, 24));
    	DEFINITIONS.put("checkbox_quiet_time_weekends", new Setting((short) 0, 0, 22)); 
    	DEFINITIONS.put("long_quiet_time_weekdays_push_start", new Setting((short) 0, 0, 3));
    	DEFINITIONS.put("long_quiet_time_weekdays_push_stop", new Setting((short) 0, 0, 4)); 
    	DEFINITIONS.put("long_quiet_time_weekend_push_start", new Setting((short) 0, 0, 5)); 
    	DEFINITIONS.put("long_quiet_time_weekend_push_stop", new Setting((short) 0, 0, 6)); 
    	DEFINITIONS.put("push_weekdays", new Setting((short) 0, 0, 7));

    	DEFINITIONS.put("pref_truc_time", new Setting((short) 256, 0, 1));
        DEFINITIONS.put("pref_trunc_size", new Setting((short) 256, 0, 2));
        DEFINITIONS.put("pref_email_format", new Setting((short) 256, 0, 8));
        DEFINITIONS.put("checkbox_use_sig_new_emails", new Setting((short) 256, 0, 7));
        DEFINITIONS.put("edittext_preference_user_sig", new Setting((short) 256, 0, 6));
        DEFINITIONS.put("hidden_pref_max_attachment_size", new Setting((short) 256, 0, 19));
    	DEFINITIONS.put("edittext_preference_sender_name", new Setting((short) 256, 0, 24));
        DEFINITIONS.put("hidden_preference_announce_me", new Setting((short) 283, 0, 1));
    }

    public static Setting getDefinition(String key)
    {
        return (Setting) DEFINITIONS.get(key);
    }

    /**
     * Boolean ids 1, 2, 23 and 24 of service 0 are stored inverted, and createValue inverts them
     * back, so a round trip returns the original value; a null value cannot be unboxed here.
     */
    public static Object toStoredValue(Setting setting, Object value)
    {
    	switch (setting.getService())
        {
            case 0:
                switch (setting.getId())
                {
                    case 1: // push_default_always_on_home
                        return (Boolean) value == false;
                        
                    case 2: // checkbox_quiet_time_roaming
                        return (Boolean) value == false;
                        
                    case 23: // checkbox_quiet_time_weekends
                        return (Boolean) value == false;
                        
                    case 24: // checkbox_quiet_time_nights
                        return (Boolean) value == false;
                        
                    // An Integer is read as whole hours since the epoch and a Date is used as it
                    // is; the milliseconds become minutes reduced modulo 1440, so Integer 7 gives
                    // 25,200,000 ms, 420 minutes, stored as 420.
                    case 3:
                    case 4:
                    case 5:
                    case 6:
						// Stored as minutes of the day
						Date origValue = (Date) (value instanceof Integer
								? new Date((Integer) value * 3600000l) : value);
						long t = (origValue.getTime() / 60000) % 1440;
						// Java's % keeps the sign of the dividend, so a time before the epoch
						// gives a negative remainder; adding 1440 maps it into 0..1439, e.g.
						// -60000 ms gives -1, stored as 1439.
						return t < 0 ? t + 1440 : t;

					// An Integer is narrowed to short, keeping its low 16 bits; a Short passes
					// through unchanged.
					case 7:
						if (value instanceof Integer) {
							int tmp = ((Integer) value).intValue();
							return (short) tmp;
						} else {
							return (Short) value;
						}

                    case 14: // list_log_level
                    	return value.toString();

					case 17:
						return ((ShortRecord) value).getValue(); // ShortRecord to short

					default:
						return value;
                }
            // Service 256, unlisted services and both branches of service 283 keep the value
            // unchanged.
            case 256:
            	break;
            case 283:
            	switch (setting.getId())
                {
	        		case 1:
	        			return value;
	        			
	        		default:
	        			return value;
                }
            default:
                break;
        }
    	return value;
    }

    public static Object coerceValue(String key, Object value)
    {
    	Setting setting = getDefinition(key);
    	if (setting == null)
    	{
    		return value;
    	}
    	
        return createValue(setting, key, value);
    }

    public static Object createValue(Setting setting, String key, Object value)
    {
    	Z7Logger.finest("ANSettingsHelper", "Creating a value object for '" + key + "' / '" + value + "'");
    	
    	switch (setting.getService())
        {
            case 0:
                switch (setting.getId())
                {
                    case 1: // push_default_always_on_home
                        return (Boolean) value == false;
                        
                    case 2: // checkbox_quiet_time_roaming
                        return (Boolean) value == false;
                        
                    case 23: // checkbox_quiet_time_weekends
                        return (Boolean) value == false;
                        
                    case 24: // checkbox_quiet_time_nights
                        return (Boolean) value == false;
                        
                    case 14: // list_log_level
                    	// Short.valueOf throws NumberFormatException for text that is not a number
                    	// in short range.
                    	return Short.valueOf((String)value);

                    // Reverses toStoredValue by turning minutes of the day into a Date that many
                    // minutes after the epoch, so 420 gives Date(25,200,000); the cast needs a
                    // Long value.
                    case 3:
                    case 5:
                    	return new Date((long) value * 60000L);
                    case 4:
                    	return new Date((long) value * 60000L);
                    case 6:
                    	return new Date((long) value * 60000L);

                    case 7:
                    	return ((Integer) value).shortValue();

                    case 17:
                    	return new ShortRecord(((Short) value).shortValue());
                }
                // Service 0 ids without a case, and service 256, fall out of the switch and reach
                // the id normalization below.
                break;
            case 256:
            	break;
            case 257:
            case 258:
            case 282:
            	return value;
            case 283:
            	switch (setting.getId())
                {
	        		case 1:
	        			return ((Boolean)value).booleanValue();
	        			
	        		default:
	        			return value;
                }
            default:
                return value;
        }

    	// Ids 1 and 2 not handled above are normalized to Integer
    	switch (setting.getId())
    	{
    		// Service 0 ids 1 and 2 have already returned above, so in practice this applies to
    		// service 256, e.g. pref_trunc_size "5000" or a Long 5000 both become Integer 5000; a
    		// non-numeric string throws NumberFormatException.
    		case 1:
    		case 2:
    			if (value instanceof Number)
    			{
    				return ((Number) value).intValue();
    			}
    			if (value instanceof String)
    			{
    				return Integer.parseInt((String) value);
    			}
    			break;
    		default:
    			break;
    	}
    	return value;
    }
}
