/*
 * Holds a read-only set of default preferences, loaded once from a content provider query into a
 * map keyed by preference name. The first getInstance call builds the single instance with its
 * Context, and later calls return that instance and ignore their Context. Each row becomes a
 * PreferenceEntry. The typed getters fall back to the caller's default when the key is absent or
 * its value does not convert.
 */
package com.pelvitec.Z7.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.common.contract.DbPrefs;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EngineDefaultPreferences implements Z7Preferences {
	/**
	 * Shared instance, set under the class lock by getInstance.
	 */
	private static Z7Preferences INSTANCE = null;

	/**
	 * Thread-safe creator
	 */

	public static synchronized Z7Preferences getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new EngineDefaultPreferences(context);
		}
		return INSTANCE;
	}

	private final Map values;

	private EngineDefaultPreferences(Context context) {
		values = loadDefaults(context);
	}

    private Uri getDefaultsUri() {
        // Builds the content URI with path segments "0" and "Defaults" under DbPrefs.dbPrefsUri.
        return DbPrefs.dbPrefsUri.buildUpon().appendPath(String.valueOf(0))
                        .appendPath("Defaults").build();
    }

	/**
	 * Reads every row of the defaults URI; a null cursor leaves the map empty, and a repeated key
	 * overwrites the earlier row.
	 */
	private Map loadDefaults(Context context) {
		final Map values = new HashMap();
		Cursor c = null;
		try {

			String[] projection = {
                "key", "value", "type", "flags",
                        "low", "high", "blob"
            };
			c = context.getContentResolver().query(getDefaultsUri(), projection, null, null,
							null);
			if(c != null){
				while(c.moveToNext()){
					final String key = c.getString(0);
					try{
						int type = c.getInt(2);
						short flags = c.getShort(3);
						// A null column gives a null limit instead of 0.
						Integer lowLim = c.isNull(4)? null : c.getInt(4);
						Integer highLim = c.isNull(5)? null : c.getInt(5);

						// type 6 is a serialized object stored in the blob column
						if (type == 6) {
							// The blob is read with Java object deserialization; the constructor
							// keeps a type 6 value unchanged.
							final Object value = (new ObjectInputStream(new ByteArrayInputStream(c
											.getBlob(6)))).readObject();
							values.put(key, new PreferenceEntry(key, value, type,
											flags, lowLim, highLim));
						} else {
							// create parses the text column by type; for example type 1 with "abc"
							// throws NumberFormatException.
							values.put(key, PreferenceEntry.create(key, c.getString(1), type,
											flags, lowLim, highLim));
						}
					}
					catch (Exception e) {
						// A failing row is logged and skipped, so the remaining rows still load.
						Z7Logger.warning("EngineDefaultPreferences", "Parsing value failed for key=" + key, e);
					}
				}
			}
		}
		finally {
			// Closing in finally releases the cursor even when the query or reading throws.
			if (c != null) {
				c.close();
			}
		}
		return values;
	}

	@Override
	public SharedPreferences.Editor edit() {
		return newEditor();
	}

	@Override
	public PreferenceEditor newEditor() {
		return null;
	}

	@Override
	public Map getEntries() {
		// Read-only view over the live map, so callers cannot change the defaults through it.
		return Collections.unmodifiableMap(values);
	}

	@Override
	public Map getAll() {
		HashMap hm = new HashMap();
		// Builds a new key-to-value map on each call.
		for (Object val : values.values()) {
			PreferenceEntry entry = (PreferenceEntry) val;
			hm.put(entry.key, entry.value);
		}
		return hm;
	}


	@Override
	public PreferenceEntry getEntry(String key) {
		return (PreferenceEntry) values.get(key);
	}

	@Override
	public boolean contains(String key) {
		return values.containsKey(key);
	}

	@Override
	public boolean getBoolean(String key, boolean def) {
		// getBoolean yields null only for a null value, so def is returned then as well as for a
		// missing key.
		if (values.containsKey(key)) {
			Boolean v = ((PreferenceEntry) values.get(key)).getBoolean();
			return v == null ? def : v.booleanValue();
		}
		return def;
	}

	@Override
	public float getFloat(String key, float def) {
		if (values.containsKey(key)) {
			Float v = ((PreferenceEntry) values.get(key)).getFloat();
			return v == null ? def : v.floatValue();
		}
		return def;
	}

	@Override
	public int getInt(String key, int def) {
		// A type 5 entry holding "abc" gives def, because getInt cannot parse it.
		if (values.containsKey(key)) {
			Integer v = ((PreferenceEntry) values.get(key)).getInt();
			return v == null ? def : v.intValue();
		}
		return def;
	}

	@Override
	public long getLong(String key, long def) {
		if (values.containsKey(key)) {
			Long v = ((PreferenceEntry) values.get(key)).getLong();
			return v == null ? def : v.longValue();
		}
		return def;
	}

	@Override
	public String getString(String key, String def) {
		if (!values.containsKey(key)) {
			return def;
		}
		String v = ((PreferenceEntry) values.get(key)).toString();
		return (v == null) ? def : v;
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(
					SharedPreferences.OnSharedPreferenceChangeListener listener) {
		// Not supported
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(
					SharedPreferences.OnSharedPreferenceChangeListener listener) {
		// Not supported
	}

	@Override
	public Object getValue(String key) {
		return null;
	}
}
