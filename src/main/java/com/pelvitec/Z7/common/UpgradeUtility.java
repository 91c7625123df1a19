package com.pelvitec.Z7.common;

import com.pelvitec.Z7.service.settings.UpgradePreferences;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.StringTokenizer;

public class UpgradeUtility
{
	/**
	 * Clears both records only when a latest upgrade is recorded and its version equals the
	 * version this binary reports. Otherwise it changes nothing.
	 */
	public static void clearUpgradePrefs(UpgradePreferences prefs)
	{
		String latestVersion = prefs.getLatestVersion();
		// Must track this build's version. It is compared numerically part by part, not as text.
		String currentBinaryVersion = "28.44.9958.1";

		String activeVersion = prefs.getActiveVersion();
		int latestType = prefs.getLatestType();
		Z7Logger.fine("UpgradeUtility", "clearUpgradePrefs binVer: " + currentBinaryVersion +
				", LATEST Upgd: " + latestVersion + ":" + latestType +
				", ACTIVE Upgd: " + activeVersion+":"+prefs.getActiveType());

		// -1 means no latest upgrade is recorded, matching what clearLatestUpgrade stores.
		if (latestType == -1
				|| compareVersions(normalizeVersion(latestVersion), currentBinaryVersion) != 0)
		{
			Z7Logger.fine("UpgradeUtility", "latest upgrade version != currentBinaryVersion");

			return;
		}

		clearUpgradeState(prefs);
		Z7Logger.fine("UpgradeUtility", "clearUpgradePrefs cleared ACTIVE upgrade pref data");
	}

	/**
	 * Called with the upgrade preferences when a connection starts: clears the upgrade records once
	 * the recorded upgrade is the running version.
	 */
	public static void setPreferences(UpgradePreferences prefs)
	{
		clearUpgradePrefs(prefs);
	}

	public static void clearUpgradeState(UpgradePreferences prefs)
	{
		clearActiveUpgrade(prefs);
		clearLatestUpgrade(prefs);
	}

	public static void clearLatestUpgrade(UpgradePreferences prefs)
	{
		prefs.setLatestRid(0L);
		prefs.setLatestType(-1);
		prefs.setLatestVersion("");
	}

	public static void clearActiveUpgrade(UpgradePreferences prefs)
	{
		prefs.setActiveDownloadedBytes(0);
		prefs.setActiveRid(0L);
		prefs.setActiveSize(0);
		prefs.setActiveType(-1);
		prefs.setActiveVersion("");
	}

	// Turns a version of the form "a.b.c [n]" into "a.b.c.n"
	private static String normalizeVersion(String version)
	{
		int last = version.length() - 1;
		// An empty version skips this branch and is returned unchanged.
		if (last >= 0 && version.charAt(last) == ']')
		{
			int dot = version.indexOf(" [");
			if (dot >= 0 && dot < last)
				return version.substring(0, dot) + '.' + Integer.parseInt(version.substring(dot+2, last));
		}

		return version;
	}

	// Compares two Z7 version string and returns -1, 0 or 1 based on the
	// comparison result. Version string must be in the form '#.#.#.#'.
	private static int compareVersions(String version1, String version2)
	{
		StringTokenizer versionizer1 = new StringTokenizer(version1, ".");
		StringTokenizer versionizer2 = new StringTokenizer(version2, ".");

		// As long as there is additional token in one of the version string, we
		// keep checking.
		while (true)
		{
			boolean hasMore1 = versionizer1.hasMoreTokens();
			boolean hasMore2 = versionizer2.hasMoreTokens();

			// Reaching the end of both version string can only happen when both
			// strings are the same.
			if (!hasMore1 && !hasMore2)
				return 0;

			// Get the version digit value and compare against the other version
			// digit. If we have more token in one of the strings, then, set the
			// missing digit to zero.
			int val1 = hasMore1 ? Integer.parseInt(versionizer1.nextToken()) : 0;
			int val2 = hasMore2 ? Integer.parseInt(versionizer2.nextToken()) : 0;

			// Compare the digit value.
			if (val1 < val2)
				return -1;

			if (val1 > val2)
				return 1;
		}
	}
}
