/*
 * Hands out chained preference views, each built from the account, global or UI store plus the
 * engine defaults. Stores come from a process-wide map keyed by account and name, so each pair
 * gets one loaded DbSharedPreferences that every caller shares.
 */
package com.pelvitec.Z7.shared;

import android.content.Context;
import android.util.Pair;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

public class PreferencesProvider
{
	private static Map cache = new HashMap();

	public static Z7Preferences forAccount(Context context, int account)
	{
		// Account ids must be positive; id 0 holds the Global and UIPrefs stores.
		if (account <= 0)
		{
			throw new InvalidParameterException("Bad account ID for preferences: "
					+ account);
		}
		return new ChainedPreferences(
				getOrCreate(context, account, "Account"),
				getOrCreate(context, 0, "Global"),
				EngineDefaultPreferences.getInstance(context));
	}

	public static Z7Preferences forGlobal(Context context)
	{
		return new ChainedPreferences(
				getOrCreate(context, 0, "Global"),
				EngineDefaultPreferences.getInstance(context));
	}

	public static Z7Preferences forUi(Context context)
	{
		return new ChainedPreferences(
				getOrCreate(context, 0, "UIPrefs"),
				EngineDefaultPreferences.getInstance(context));
	}

	/**
	 * Synchronized so that two threads cannot create and load separate instances for the same
	 * pair; each store is loaded before it is cached.
	 */
	public synchronized static Z7Preferences getOrCreate(Context context, int account,
			String name)
	{
		Pair key = new Pair(account, name);
		Z7Preferences prefs = (Z7Preferences) cache.get(key);
		if (prefs == null)
		{
			prefs = new DbSharedPreferences(context.getApplicationContext(), name,
					account);
			((DbSharedPreferences) prefs).load();
			cache.put(key, prefs);
		}
		return prefs;
	}
}
