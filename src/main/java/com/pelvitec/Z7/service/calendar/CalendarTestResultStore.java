/*
 * Keeps calendar test results per account type in memory, loaded at construction from the
 * CalTestRes shared preferences, and writes each new result through to them.
 */
package com.pelvitec.Z7.service.calendar;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

class CalendarTestResultStore {
	private SharedPreferences prefs;
	private Map results = new HashMap();

	CalendarTestResultStore(Context context) {
		prefs = context.getSharedPreferences("CalTestRes", 0 /*Context.MODE_PRIVATE*/);
		loadResults(context);
	}

	private void loadResults(Context context) {
		Map<String, ?> values = prefs.getAll();
		for (String key : values.keySet()) {
			Object value = values.get(key);
			// Entries that are not booleans are skipped.
			if(value instanceof Boolean)
			{
				results.put(key, (Boolean)value);
			}
		}
	}
	
	private void saveResult(String accountType, boolean result)
	{
		// commit writes synchronously, so the value is on disk when setResult returns.
		prefs.edit().putBoolean(accountType, result).commit();
		
	}

	public boolean getResult(String accountType) {
		// Call only when hasResult is true; a missing type unboxes null and throws
		// NullPointerException.
		return ((Boolean)results.get(accountType)).booleanValue();
	}

	public void setResult(String accountType, boolean result) {
		results.put(accountType, result);
		saveResult(accountType, result);
	}

	public boolean hasResult(String accountType) {
		return results.containsKey(accountType);
	}
}
