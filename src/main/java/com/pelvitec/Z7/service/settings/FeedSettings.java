/*
 * Maps two preference keys to properties 2 and 4 of content type 282 by passing its table to
 * SynchronizedConfiguration; all reads and writes use the base behaviour unchanged.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.config.PreferenceEntry;
import com.pelvitec.Z7.common.config.SynchronizedConfiguration;
import com.pelvitec.Z7.shared.Z7Preferences;

public class FeedSettings extends SynchronizedConfiguration {
	private static final PreferenceEntry[] settings = {
		PreferenceEntry.create("feed_truncation_limit", (short) 282, 0, 2),
		PreferenceEntry.create("feed_reverse_order", (short) 282, 0, 4)
	};

	public FeedSettings(Z7Preferences preferences) {
		super(preferences, settings, 282);
	}
}
