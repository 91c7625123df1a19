/*
 * Merges several Z7Preferences stores into one read view, with the primary at index 0 and the
 * other stores after it in argument order. A key resolves to the entry from the lowest-index store
 * that holds it, unless a higher-index store holds it with bit 0 of flags set, in which case that
 * flagged entry wins. Editors and change listeners come from the primary store only.
 */
package com.pelvitec.Z7.shared;

import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Combines several preference stores; entries of later stores take precedence
 * unless an earlier entry carries the override flag.
 */
public class ChainedPreferences implements Z7Preferences {

    /**
     * Index of the last store, equal to the number of non-primary stores; getEntry starts its scan
     * here.
     */
    private final int count;
    private final Z7Preferences[] stores;
    private Z7Preferences primary;

    @Override
    public SharedPreferences.Editor edit() {
        return newEditor();
    }
    
    /**
     * With a primary and two others, stores becomes [primary, rest[0], rest[1]] and count is 2.
     */
    public ChainedPreferences(Z7Preferences primary, Z7Preferences... rest) {
        this.primary = primary;
        this.count = rest.length;
        this.stores = new Z7Preferences[count + 1];
        stores[0] = primary;
        System.arraycopy(rest, 0, stores, 1, count);
    }

    /**
     * Returns the editor of the primary store.
     */
    @Override
    public PreferenceEditor newEditor() {
        return  primary.newEditor();
    }

    @Override
    public PreferenceEntry getEntry(String key) {
        PreferenceEntry pe = null;
        // Scans from the highest index down, and each hit replaces pe, so with no flag the
        // lowest-index hit is kept. Example: the primary has the key unflagged and index 1 has it
        // with flags 1; index 1 is seen first and ends the scan, so its entry is returned.
        for (int i = count; i >= 0; i--) {
            PreferenceEntry tmp = stores[i].getEntry(key);
            if (tmp != null) {
                pe = tmp;
                if(hasOverrideFlag(tmp)){
                    break;
                }
            }
        }
        return pe;
    }

	/**
	 * Tests bit 0 only, so flags 3 counts as override and flags 2 does not.
	 */
	private boolean hasOverrideFlag(PreferenceEntry pe) {
		return (pe.flags & 1) == 1;
	}

    @Override
    public Map getEntries() {
        HashMap hm = new HashMap();
        for(Z7Preferences store : stores){
        	Collection vals = store.getEntries().values();
            for (Object v : vals) {
                PreferenceEntry pe = (PreferenceEntry) v;
				// Stores are visited from the primary upward: the first entry seen for a key stays
				// unless a later store's entry is flagged, matching getEntry.
				if(!hm.containsKey(pe.key) || hasOverrideFlag(pe))
                {
                    hm.put(pe.key, pe);
                }
            }
        }
        return hm;
    }

    @Override
    public Map getAll() {
        HashMap hm = new HashMap();
        // Values follow the same precedence as getEntry because they come from the merged entries.
        Collection vals = getEntries().values();
        for (Object v : vals) {
            PreferenceEntry pe = (PreferenceEntry) v;
            hm.put(pe.key, pe.value);
        }
        return hm;
    }

    @Override
    public boolean contains(String key) {
        // True if any store has the key, whatever its flags.
        for(Z7Preferences store : stores) {
        	if(store.contains(key)){
        		return true;
        	}
        }
        return false;
    }

    @Override
    public int getInt(String key, int def) {
        PreferenceEntry pe = getEntry(key);
        return (pe == null) ? def : pe.getInt().intValue();
    }

    @Override
    public long getLong(String key, long def) {
        PreferenceEntry pe = getEntry(key);
        return (pe == null) ? def : pe.getLong().longValue();
    }

    @Override
    public float getFloat(String key, float def) {
        PreferenceEntry pe = getEntry(key);
        return (pe == null) ? def : pe.getFloat().floatValue();
    }

    @Override
    public boolean getBoolean(String key, boolean def) {
        PreferenceEntry pe = getEntry(key);
        return (pe == null) ? def : pe.getBoolean().booleanValue();
    }

    @Override
    public String getString(String key, String def) {
        PreferenceEntry pe = getEntry(key);
        return (pe == null) ? def : pe.toString();
    }

    @Override
    public Object getValue(String key) {
        PreferenceEntry pe = getEntry(key);
        return (pe == null) ? null : pe.value;
    }

    /* (non-Javadoc)
     * @see android.content.SharedPreferences#registerOnSharedPreferenceChangeListener(android.content.SharedPreferences.OnSharedPreferenceChangeListener)
     */
    @Override
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Only the primary store gets the listener, so notifications reflect that store alone.
        primary.registerOnSharedPreferenceChangeListener(listener);
        
    }
    /* (non-Javadoc)
     * @see android.content.SharedPreferences#unregisterOnSharedPreferenceChangeListener(android.content.SharedPreferences.OnSharedPreferenceChangeListener)
     */
    @Override
    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        primary.unregisterOnSharedPreferenceChangeListener(listener);
        
    }
}
