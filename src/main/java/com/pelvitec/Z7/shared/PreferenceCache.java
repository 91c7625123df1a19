/*
 * Holds preference entries by key and swaps in a full reload on refresh, reporting which keys
 * differ. Reads go to the current map without the lock; refresh takes the lock and replaces the
 * map instead of changing it, so maps already handed out by snapshot never change.
 */
package com.pelvitec.Z7.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class for managing a cache of preference entries.
 */
class PreferenceCache
{

	private Map cache;
	private ReentrantLock lock = new ReentrantLock();

	PreferenceCache(Map map)
	{
		// Copies the map, so later changes to the caller's map do not reach the cache.
		cache = new HashMap(map);
	}

	PreferenceEntry get(String key)
	{
		return (PreferenceEntry) cache.get(key);
	}

	Map snapshot()
	{
		return Collections.unmodifiableMap(cache);
	}

	boolean containsKey(String key)
	{
		return cache.containsKey(key);
	}

	List refresh(Map cacheUpdate)
	{
		lock.lock();
		try
		{
			if (cache == null)
			{
				throw new IllegalStateException("Called refreshPreferenceCache without initialized cache");
			}
			HashMap updatedCache = new HashMap(cacheUpdate);
			Map oldCache = cache;
			cache = updatedCache;
			// Diff example: old {a=1, b=2} and new {a=1, c=3} give [c, b]; the order within each
			// group follows HashMap iteration.
			return collectChanges(updatedCache, oldCache);
		}
		finally
		{
			lock.unlock();
		}
	}

	private static List collectChanges(Map updatedCache, Map oldCache)
	{
		List keys = new ArrayList();
		keys.addAll(changedKeys(updatedCache, oldCache));
		keys.addAll(removedKeys(updatedCache, oldCache));
		return keys;
	}

	private static List changedKeys(Map updatedCache, Map oldCache)
	{
		List changedKeys = new ArrayList();
		Iterator keys = updatedCache.keySet().iterator();
		while (keys.hasNext())
		{
			Object key = keys.next();
			Object newValue = updatedCache.get(key);
			Object oldValue = oldCache.get(key);
			// Values are compared with equals; a key whose new value is null is not reported.
			boolean changed = newValue != null && !newValue.equals(oldValue);
			if (changed)
			{
				changedKeys.add(key);
			}
		}
		return changedKeys;
	}

	private static List removedKeys(Map updatedCache, Map oldCache)
	{
		List removedKeys = new ArrayList();
		Iterator oldKeys = oldCache.keySet().iterator();
		while (oldKeys.hasNext())
		{
			Object oldKey = oldKeys.next();
			if (!updatedCache.containsKey(oldKey))
			{
				removedKeys.add(oldKey);
			}
		}
		return removedKeys;
	}

}
