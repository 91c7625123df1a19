package com.pelvitec.Z7.shared;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Account preference keys whose change makes the engine re-apply the account's autosync mode.
 */
public final class PreferenceKeys
{
	private PreferenceKeys() { }

	public static final Set<String> AUTOSYNC_KEYS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"autosync_mode",
			"autosync_pull_interval")));
}
