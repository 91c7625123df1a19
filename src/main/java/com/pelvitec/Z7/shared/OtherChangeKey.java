package com.pelvitec.Z7.shared;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Account preference keys whose change makes the quiet-time schedule reload.
 */
public interface OtherChangeKey
{
	public static final Set<String> watchedKeys = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"checkbox_quiet_time_nights",
			"checkbox_quiet_time_weekends",
			"checkbox_quiet_time_low_power",
			"checkbox_quiet_time_roaming",
			"long_quiet_time_weekdays_push_stop",
			"long_quiet_time_weekdays_push_start",
			"long_quiet_time_weekend_push_stop",
			"long_quiet_time_weekend_push_start",
			"checkbox_weekend_sat",
			"checkbox_weekend_sun",
			"checkbox_weekend_mon",
			"checkbox_weekend_tue",
			"checkbox_weekend_wed",
			"checkbox_weekend_thu",
			"checkbox_weekend_fri")));
}
