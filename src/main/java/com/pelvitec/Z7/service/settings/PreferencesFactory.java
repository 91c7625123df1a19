/*
 * Hands out layered preference lookups. Stores loaded from the database are cached in static maps,
 * keyed by account id and name or by client id, so each is loaded once per process. Callers
 * receive ChainedPreferences that fall back through these stores to the engine defaults.
 */
package com.pelvitec.Z7.service.settings;

import android.content.Context;
import android.util.Pair;

import com.pelvitec.Z7.shared.ChainedPreferences;
import com.pelvitec.Z7.shared.DbSharedPreferences;
import com.pelvitec.Z7.shared.EngineDefaultPreferences;
import com.pelvitec.Z7.shared.Z7Preferences;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

public class PreferencesFactory {
	private static Map accountCache = new HashMap();
	private static Map globalCache = new HashMap();

	/**
	 * The fallback order is the account's "Account" store, then the client store with its own
	 * defaults, then the "Global" store of account 0, then the engine defaults; ids of 0 or below
	 * throw.
	 */
	public static Z7Preferences getAccountPreferences(Context context, int pim, int client) {
		if (pim <= 0) {
			throw new InvalidParameterException("Bad account ID for preferences: " + pim);
		}
		return new ChainedPreferences(getNamedPreferences(context, pim, "Account"),
				getClientPreferences(context, client), getNamedPreferences(context, 0, "Global"),
				EngineDefaultPreferences.getInstance(context));
	}

	public static synchronized Z7Preferences getNamedPreferences(Context context, int accountId, String name) {
		Pair key = new Pair(Integer.valueOf(accountId), name);
		Z7Preferences result = (Z7Preferences) accountCache.get(key);
		if (result == null) {
			// The application context is kept, so the cached store does not hold on to the
			// caller's context.
			result = new DbSharedPreferences(context.getApplicationContext(), name, accountId);
			((DbSharedPreferences) result).load();
			accountCache.put(key, result);
		}
		return result;
	}

	public static synchronized Z7Preferences getClientPreferences(Context context, int client) {
		Z7Preferences settings = (Z7Preferences) globalCache.get(Integer.valueOf(client));
		if (settings == null) {
			ClientPreferences s = new ClientPreferences(context, client);
			s.load();
			globalCache.put(Integer.valueOf(client), s);
			settings = s;
		}

		// The cached store is shared, but each call returns a fresh chain wrapping it.
		return new ChainedPreferences(settings, EngineDefaultPreferences.getInstance(context));
	}

	public static Z7Preferences getGlobalPreferences(Context context) {
		return getClientPreferences(context, 0);
	}

}
