/*
 * Serves a SharedPreferences-style view of one account's named preference set, which is stored
 * behind a content provider, and keeps an in-memory copy that is reloaded whenever that provider
 * reports a change. load() reads every row into a PreferenceCache, and all getters read from that
 * cache, so load() must run before any getter. The constructor registers a PreferencesObserver at
 * once; its onChange calls onDataChanged, which reloads all rows, diffs them against the cache and
 * tells each registered listener about every changed or removed key. Edits go through a
 * PreferenceEditor built with this instance.
 */
package com.pelvitec.Z7.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.pelvitec.Z7.common.contract.DbPrefs;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class DbSharedPreferences implements Z7Preferences
{
	private Context context;

	/**
	 * Provider URI for this set, built as the base prefs URI plus the account and then the name,
	 * e.g. account 3 and name "Account" give .../3/Account.
	 */
	private Uri uri;

	private String name;

	private PreferenceCache cache;

	private PreferencesObserver observer;

	private ReentrantLock lock;

	/**
	 * Raw list of OnSharedPreferenceChangeListener, created on the first registration and guarded
	 * by lock.
	 */
	private List listeners;

	private int account;

	public SharedPreferences.Editor edit()
	{
		return newEditor();
	}

	public DbSharedPreferences(Context context, String name, int account)
	{
		this.name = name;
		// Keeps the application context, so this long-lived instance does not hold on to the
		// caller's context.
		this.context = context.getApplicationContext();

		this.lock = new ReentrantLock();

		this.account = account;

		this.uri = DbPrefs.dbPrefsUri.buildUpon()
				.appendPath(String.valueOf(this.account))
				.appendPath(this.name)
				.build();
		// Registered before load(), so onDataChanged ignores any change that arrives before the
		// cache exists.
		registerObserver();
	}

	public void load()
	{
		// Replaces the whole cache; calling it again drops entries no longer in the provider
		// without notifying listeners.
		cache = new PreferenceCache(loadFromProvider());
	}

	public PreferenceEditor newEditor()
	{
		return new PreferenceEditor(name, account, this, context);
	}

	public int getInt(String key, int defValue)
	{
		PreferenceEntry entry = getEntry(key);
		// Type conversion is left to PreferenceEntry; only a missing key falls back to the
		// default.
		return entry == null ? defValue : entry.getInt().intValue();
	}

	public long getLong(String key, long defValue)
	{
		PreferenceEntry entry = getEntry(key);
		return entry == null ? defValue : entry.getLong().longValue();
	}

	public float getFloat(String key, float defValue)
	{
		PreferenceEntry entry = getEntry(key);
		return entry == null ? defValue : entry.getFloat().floatValue();
	}

	public boolean getBoolean(String key, boolean defValue)
	{
		PreferenceEntry entry = getEntry(key);
		return entry == null ? defValue : entry.getBoolean().booleanValue();
	}

	public String getString(String key, String defValue)
	{
		PreferenceEntry entry = getEntry(key);
		// Returns the entry's string form rather than its raw value.
		return entry == null ? defValue : entry.toString();
	}

	public Object getValue(String key)
	{
		PreferenceEntry entry = getEntry(key);
		// Unlike the typed getters, gives the stored object as is, or null when the key is absent.
		return entry == null ? null : entry.value;
	}

	public PreferenceEntry getEntry(String key)
	{
		// Throws NullPointerException if load() has not yet created the cache.
		return cache.get(key);
	}

	public Map getEntries()
	{
		// Read-only view of the map current at this call; a later refresh swaps in a new map, so
		// the view keeps showing the old entries.
		return cache.snapshot();
	}

	public Map getAll()
	{
		Map map = new HashMap();
		// Flattens the key-to-entry snapshot into a new mutable key-to-value map.
		Iterator entries = getEntries().values().iterator();
		while (entries.hasNext())
		{
			PreferenceEntry entry = (PreferenceEntry) entries.next();
			map.put(entry.key, entry.value);
		}
		return map;
	}

	private Map loadFromProvider()
	{
		Map map = new HashMap();
		Cursor cursor = null;
		try
		{
			// This column order fixes the indices read below: 0 key, 1 value, 2 type, 3 flags, 4
			// low, 5 high, 6 blob.
			String[] projection = new String[] { "key",
					"value",
					"type",
					"flags",
					"low",
					"high",
					"blob" };
			cursor = context.getContentResolver().query(getContentUri(), projection, null, null, null);
			// A null cursor yields an empty map rather than an error.
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					String key = cursor.getString(0);
					try
					{
						Integer low = null;
						Integer high = null;
						// low and high stay null when their columns are NULL, instead of reading
						// as 0.
						if (!cursor.isNull(4))
						{
							low = cursor.getInt(4);
						}
						if (!cursor.isNull(5))
						{
							high = cursor.getInt(5);
						}
						int type = cursor.getInt(2);
						// Type 6 rows carry their value as a Java-serialized object in the blob
						// column; all other types are parsed from the value text.
						if (type == 6)
						{
							ByteArrayInputStream bais = new ByteArrayInputStream(cursor.getBlob(6));
							ObjectInputStream ois = new ObjectInputStream(bais);
							Object o = ois.readObject();
							PreferenceEntry entry = new PreferenceEntry(key, o, type, cursor.getShort(3), low, high);
							map.put(key, entry);
						}
						else
						{
							PreferenceEntry entry = PreferenceEntry.create(key, cursor.getString(1), type, cursor.getShort(3), low, high);
							map.put(key, entry);
						}
					}
					catch (Exception e)
					{
						// A row that fails to parse is logged and skipped, so one bad row does not
						// stop the rest from loading.
						Z7Logger.warning("Z7DBSharedPreferencesImpl",
								"Parsing value failed for key=" + key,
								e);
					}
				}
			}
		}
		finally
		{
			// Closing in finally releases the cursor even if the query or the iteration throws.
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return map;
	}

	public boolean contains(String key)
	{
		// A null key reports false instead of reaching the map.
		return key == null ? false : cache.containsKey(key);
	}

	/**
	 * Registers a callback to be invoked when a change happens to a preference.
	 * 
	 * @param listener
	 *        The callback that will run.
	 */
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
	{
		lock.lock();
		try
		{
			if (listener == null)
			{
				throw new NullPointerException("Can't register null listener");
			}
			if (listeners == null)
			{
				listeners = new LinkedList();
			}
			// Registering the same listener twice keeps one copy, so it is called once per key.
			if (!listeners.contains(listener))
			{
				listeners.add(listener);
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Unregisters a previous callback.
	 * 
	 * @param listener
	 *        The callback that should be unregistered.
	 * 
	 * @see #registerOnSharedPreferenceChangeListener
	 */
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
	{
		lock.lock();
		try
		{
			// Unregistering before any registration, or with null, does nothing.
			if (listeners == null)
				return;
			if (listener == null)
				return;
			listeners.remove(listener);
		}
		finally
		{
			lock.unlock();
		}
	}

	private void registerObserver()
	{
		// The main-looper handler makes onChange, and so onDataChanged and every listener
		// callback, run on the main thread.
		Handler handler = new Handler(Looper.getMainLooper());
		if (observer == null)
		{
			observer = new PreferencesObserver(this, handler);
		}
		// notifyForDescendants is true, so changes posted to the per-key URIs from buildKeyUri
		// also trigger a reload.
		context.getContentResolver().registerContentObserver(getContentUri(), true, observer);
	}

	private void notifyChanged(List changedKeys)
	{
		if (listeners != null)
		{
			// Callbacks run on a copy taken under the lock, so a listener may register or
			// unregister during a callback without disturbing this loop, and the lock is not held
			// while listeners run.
			List copy = copyListeners();
			Iterator keys = changedKeys.iterator();
			// Key-major order: for keys [a, b] and listeners L1, L2 the calls are L1(a), L2(a),
			// L1(b), L2(b).
			while (keys.hasNext())
			{
				String key = (String) keys.next();
				Iterator iterator = copy.iterator();
				while (iterator.hasNext())
				{
					OnSharedPreferenceChangeListener listener = (OnSharedPreferenceChangeListener) iterator.next();
					listener.onSharedPreferenceChanged(this, key);
				}
			}
		}
	}

	private List copyListeners()
	{
		List copy = new ArrayList();
		lock.lock();
		try
		{
			copy.addAll(listeners);
		}
		finally
		{
			lock.unlock();
		}
		return copy;
	}

	/**
	 * Callback which refreshes a preferences cache on data changed.
	 */
	protected synchronized void onDataChanged()
	{
		// Skips notifications that arrive before load() has built the cache.
		if (cache != null)
		{
			// Reloads every row, not only the changed one; refresh returns the keys that are new
			// or changed, then the keys removed.
			List changedKeys = cache.refresh(loadFromProvider());
			notifyChanged(changedKeys);
		}
	}

	protected Uri getContentUri()
	{
		return uri;
	}

	Uri buildKeyUri(String key)
	{
		// Encodes the key as one path segment, so a key like "a/b" becomes ".../a%2Fb" instead of
		// two segments.
		return Uri.withAppendedPath(getContentUri(), Uri.encode(key));
	}
}
