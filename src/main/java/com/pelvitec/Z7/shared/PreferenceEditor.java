/*
 * Batches preference changes for one category and account into content-provider operations. Put
 * and add calls stage one map of column values per key, and skip any value the store already
 * holds. Remove and clear calls queue delete operations right away. commit turns each staged map
 * into an update or an insert and appends it after the queued deletes. It then applies the whole
 * list in one batch through a provider client, resets the editor and asks the store to signal a
 * change.
 */
package com.pelvitec.Z7.shared;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.Set;

/**
 * SharedPreferences editor that collects changes as content provider operations
 * and applies them in one batch on commit.
 */
public class PreferenceEditor implements SharedPreferences.Editor {

	/**
	 * Staged column values, one ContentValues per key; a key set again merges into its existing
	 * map, so addInt followed by addRange on the same key yields one row carrying type, value, low
	 * and high.
	 */
	private Map           pending;

	/**
	 * Operations for the next batch; removeKey and clearAll add deletes here at once, while staged
	 * values are appended only inside commit, so deletes always run ahead of the writes.
	 */
	private ArrayList     operations;

	private Context       context;

	private DbSharedPreferences store;

	private String        category;

    /**
     * Written into every staged row as account_id.
     */
    private int           accountId;

    /**
     * Set by clearAll and reset by commit; while set, staged values skip the already-stored check
     * and are always written as inserts, because the stored rows are about to be deleted.
     */
    private boolean       cleared = false;
    
    public PreferenceEditor(String category, int accountId,
			      DbSharedPreferences store, Context context) {
		
		this.category = category;
		this.accountId = accountId;
		this.store = store;
		this.context = context;
		     
		// Both collections are raw, so reads cast back to ContentValues and
		// ContentProviderOperation.
		operations = new ArrayList();
		pending = new HashMap();
	}
    
    public PreferenceEditor addInt(String key, int value) {
        // The typed adders differ only in the type code they store: 1 for int, 2 long, 3 float, 4
        // boolean and 5 string, each value kept as its String.valueOf text.
        return addEntry(key, 1, String.valueOf(value));
    }

    public PreferenceEditor addLong(String key, long value) {
        return addEntry(key, 2, String.valueOf(value));
    }

    public PreferenceEditor addFloat(String key, float value) {
        return addEntry(key, 3, String.valueOf(value));
    }

    public PreferenceEditor addBoolean(String key, boolean value) {
        return addEntry(key, 4, String.valueOf(value));
    }

    public PreferenceEditor addString(String key, String value) {
        return addEntry(key, 5, value);
    }

    public PreferenceEditor addValue(String key, Object value) {
        return serializeValue(key, value);
    }

    /** A string value, as addString. */
    public PreferenceEditor put(String key, String value) {
        return addString(key, value);
    }

    /** Binary data, stored serialized as addValue does; Z7Preferences.getData reads it back. */
    public PreferenceEditor put(String key, byte[] value) {
        return addValue(key, value);
    }

    /**
     * Checks Long and Float before the general Number branch, so those keep their own codes; any
     * other Number is cut to an int, e.g. a Double 2.9 is stored as "2" with type 1. Collections
     * are serialized, and any other value, null included, throws IllegalArgumentException.
     */
    public PreferenceEditor addValue(String key, Object value, int priority) {
    	if ( value instanceof Long ) {
    		addEntry(key, 2, String.valueOf((Long) value), priority);
    	}else if ( value instanceof Float ) {
    		addEntry(key, 3, String.valueOf((Float) value), priority);
    	}else if (value instanceof Number) {
    		addEntry(key, 1, String.valueOf(((Number) value).intValue()), priority);
    	}else if (value instanceof Boolean) {
    		addEntry(key, 4, String.valueOf((Boolean) value), priority);
    	}else if ( value instanceof String) {
    		addEntry(key, 5, String.valueOf((String) value), priority);
    	}else if ( value instanceof Collection ) {
    		addCollection(key, (Collection) value, priority);
    	}else {
    		throw new IllegalArgumentException("Unexpected Z7SettingValue, key=" + key + ", value=" + value);
    	}
    	
    	return this;
    }
    
    private PreferenceEditor addEntry(String key, int type, String value){       	
        return addEntry(key, type, value, 0);
    }
    
	/**
	 * Stages low and high bounds without a type or value column, so the unchanged check compares
	 * only low and high against the stored entry.
	 */
	public PreferenceEditor addRange ( String key, Integer min, Integer max) {
		 ContentValues values = new ContentValues();
		    if (pending.containsKey(key)) {
		        values = (ContentValues) pending.get(key);
		    }

		    values.put("category", category);
		    values.put("key", key);
		    values.put("low", min);
		    values.put("high", max);
		    values.put("account_id", accountId);

		    if (!cleared && store.contains(key) && !hasChanged(store.getEntry(key), values)) {
		        // Stored entry already holds these values; nothing to write.
		        pending.remove(key);
		    }
		    else {
		        pending.put(key, values);
		    }

		    return this;
	}
    
    /**
     * The flags argument receives the priority from addValue and is stored, but hasChanged does
     * not compare it.
     */
    private PreferenceEditor addEntry(String key, int type, String value, int flags){
        ContentValues values = new ContentValues();
        if (pending.containsKey(key)) {
            values = (ContentValues) pending.get(key);
        }

        values.put("category", category);
        values.put("key", key);
        values.put("type", type);
        values.put("value", value);
        values.put("flags", flags);
        values.put("account_id", accountId);

        if (!cleared && store.contains(key) && !hasChanged(store.getEntry(key), values)) {
            // Stored entry already holds these values; nothing to write.
            pending.remove(key);
        }
        else {
            pending.put(key, values);
        }

        return this;
    }

    /**
     * Stores the Java-serialized collection in the blob column with type 6. The unchanged check
     * cannot drop it, because hasChanged reports any type-6 row as changed and any other stored
     * type differs from 6.
     */
    private PreferenceEditor addCollection ( String key, Collection value, int flags ) {
        ContentValues values = new ContentValues();
        if (pending.containsKey(key)) {
            values = (ContentValues) pending.get(key);
        }
            
        try {
    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos) ;
			out.writeObject(value);
    			
			values.put("category", category);
            values.put("key", key);
            values.put("type", 6);
            values.put("blob", bos.toByteArray());
            values.put("flags", flags);
            values.put("account_id", accountId);
	
        	if (store.contains(key) && !hasChanged(store.getEntry(key), values)) {
				// Stored entry already holds these values; nothing to write.
				pending.remove(key);
			}
			else {
				pending.put(key, values);
			}
	            
		
    	} catch (IOException ioe) {
    		if ( Z7Logger.isLoggable(Level.WARNING) )
    			Z7Logger.log(Level.WARNING, "Z7DBPrefsEditor", "Serializing " + key + " failed: " + value, ioe);
        } 
        return this;
    }


    /**
     * Works like addCollection for any object, with flags fixed at 0; put(byte[]) and
     * addValue(key, value) route here.
     */
    private PreferenceEditor serializeValue ( String key, Object value ) {
        ContentValues values = new ContentValues();
        if (pending.containsKey(key)) {
            values = (ContentValues) pending.get(key);
        }
            
        try {
    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos) ;
			out.writeObject(value);
    			
			values.put("category", category);
            values.put("key", key);
            values.put("type", 6);
            values.put("blob", bos.toByteArray());
            values.put("flags", 0);
            values.put("account_id", accountId);
	
        	if (store.contains(key) && !hasChanged(store.getEntry(key), values)) {
				// Stored entry already holds these values; nothing to write.
				pending.remove(key);
			}
			else {
				pending.put(key, values);
			}
	            
		
    	} catch (IOException ioe) {
    		if ( Z7Logger.isLoggable(Level.WARNING) )
    			Z7Logger.log(Level.WARNING, "Z7DBPrefsEditor", "Serializing " + key + " failed: " + value, ioe);
        } 
        return this;
    }
    
    /**
     * A column missing from the proposed values never counts as a difference. Flags, account_id
     * and blob are never compared, so a row counts as unchanged when every type, value, low and
     * high it carries equals the stored field.
     */
    private boolean hasChanged(PreferenceEntry original, ContentValues proposed) {

        if (original.type == 6)
            return true;
        // We don't compare the arrays
        return (differs(original.type, proposed.get("type"))
                || differs(original.value, proposed.get("value"))
                || differs(original.high, proposed.get("high"))
                || differs(original.low, proposed.get("low")));
    }

    private boolean differs(Object original, Object proposed) {
        // Uses proposed.equals, so the boxed type must match: an Integer 5 is not equal to a Long
        // 5.
        return (proposed == null ? false : !proposed.equals(original));
    }
	
	/**
	 * Drops any staged value. It queues a delete only for a key the store holds; a value put for
	 * the same key later is then inserted after that delete, as isRemoved decides.
	 */
	public PreferenceEditor removeKey(String key) {
		 if (pending.containsKey(key)) {
		      pending.remove(key);
		    }
	    
	    if ( store.contains(key) ) {
	    	 ContentProviderOperation.Builder builder =
	    	           ContentProviderOperation.newDelete(store.buildKeyUri(key));

	    	       operations.add(builder.build());
	    }
	    
	    return this;
	}
	
	/**
	 * Earlier removes and staged values are discarded, since one delete on the whole content URI
	 * replaces them; puts made after this call are still written by commit.
	 */
	public PreferenceEditor clearAll () {
	   	 pending.clear();
		 operations.clear();
		 cleared=true;
		 
		 ContentProviderOperation.Builder builder =
		           ContentProviderOperation.newDelete(store.getContentUri());
	
		       operations.add(builder.build());
		       
		return this;
	}
	
	@Override
	public SharedPreferences.Editor clear()
	{
	    // Every SharedPreferences.Editor method delegates to the add, remove and clear methods
	    // above, so both call styles share the same staged state.
	    return clearAll();
	}

	   @Override
	   public SharedPreferences.Editor putBoolean(String key, boolean value)
	    {
	        return addBoolean(key, value);
	    }
	   
	    @Override
	    public SharedPreferences.Editor putFloat(String key, float value)
	    {
	        return addFloat(key, value);
	    }
	    
	    @Override
	    public SharedPreferences.Editor putInt(String key, int value)
	    {
	        return addInt(key, value);
	    }
	    
	    @Override
	    public SharedPreferences.Editor putLong(String key, long value)
	    {
	        return addLong(key, value);
	    }
	    
	    @Override
	    public SharedPreferences.Editor putString(String key, String value)
	    {
	        return addString(key, value);
	    }
	    
	    @Override
	    public SharedPreferences.Editor putStringSet(String key, Set<String> values)
	    {
	        return addValue(key, values, 0);
	    }

	    @Override
	    public void apply()
	    {
	        // Runs the full batch at once on the calling thread, unlike an asynchronous apply.
	        commit();
	    }

	    @Override
	    public SharedPreferences.Editor remove(String key)
	    {
	        return removeKey(key);
	    }
	    
	/**
	 * This returns false when no provider client is available or the batch throws.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean commit() {
		
		ContentProviderResult[] results = null;
        // The lock is the runtime Class object, so commits from all editors of that class run one
        // at a time, and building, applying and resetting happen as one step.
        synchronized(getClass()) {
        	// Reads the store's current entries here, not when the values were staged, to choose
        	// between update and insert.
        	buildOperations(store.getEntries());
        	ContentProviderClient contentProviderClient = 
        	context.getContentResolver().acquireContentProviderClient("com.valrevio.Z7.provider.email");
 
        	if (contentProviderClient != null) {
        			try {
						results = contentProviderClient.applyBatch(operations);
					} catch (RemoteException e) {
						Z7Logger.severe("Z7DBPrefsEditor", e.getMessage(), e);
					} catch (OperationApplicationException e) {
						Z7Logger.severe("Z7DBPrefsEditor", e.getMessage(), e);
					}
        			finally {
        				// The client is released whether the batch succeeds or throws.
        				contentProviderClient.release();
        			}
        	}else {
        		Z7Logger.info("Z7DBPrefsEditor", "Couldn't get contentProviderClient for com.valrevio.Z7.provider.email authority");
        	}
            
        	// Queued operations and pending changes are dropped even when the batch failed, so a
        	// later commit does not replay them.
        	pending.clear();
        	cleared = false;
        	operations.clear();            
        }	
	    // Change listeners are notified only when the batch reported at least one result; the
	    // return value only shows that applyBatch returned.
	    if (results != null && results.length > 0) {
            store.onDataChanged();
		}
		return results != null;
	}
	
	  /**
	   * Runs only inside commit's lock, after the deletes and before the batch is applied; keys
	   * come out in HashMap order.
	   */
	  private void buildOperations(Map current) {
	        for (Object keyObject : pending.keySet()) {
	            String key = (String) keyObject;
	            ContentProviderOperation.Builder builder;
	            // An existing row is updated in place unless clearAll or removeKey queued a delete of
	            // it ahead of it in the batch, in which case the row must be inserted.
	            if (current.containsKey(key) && !cleared && !isRemoved(key)) {
	                builder = ContentProviderOperation.newUpdate(store.buildKeyUri(key)).withValues(
	                        (ContentValues) pending.get(key));
	            } else {
	                builder = ContentProviderOperation.newInsert(store.getContentUri()).withValues(
	                        (ContentValues) pending.get(key));
	            }
	            operations.add(builder.build());
	        }
	    }

	  /**
	   * Matches a queued operation whose URI is this key's row URI, which at this point can only
	   * be a delete from removeKey, because inserts target the content URI and updates are added
	   * one per key.
	   */
	  private boolean isRemoved(String key) {
	        for (Object op : operations) {
	            if (((ContentProviderOperation) op).getUri().equals(store.buildKeyUri(key))) {
	                return true;
	            }
	        }
	        return false;
	    }

}
