/*
 * Translates between server-side EAS item ids (strings), device-side integer local keys and a guid
 * column. Each mapping is stored as a row of the EasKeyMap content provider, and almost every
 * query is limited to one account. Lookups return the first matching row, or 0 or null when
 * nothing matches or the read fails. New local keys come from an in-memory counter that the
 * constructor seeds from the largest stored local key and never sets below LAST_PREDEFINED_KEY.
 * Root folders of recognised types get fixed keys instead of counter values.
 */
package com.pelvitec.Z7.service.eas.keymapping;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvitec.Z7.common.contract.EasKeyMap;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.model.SyncItem;

import java.util.UUID;
import java.util.logging.Level;

public class BaseKeyMapper implements KeyMapper {
    
    public static final String TAG = "BaseKeyMapper";
    
    /**
     * Lookups read values by these column names through getColumnIndex, so every column a method
     * reads must stay listed here.
     */
    private static final String[] PROJECTION = new String[] { "server_key", "local_key", "guid"};
    
    /**
     * Its account id limits every query, update and delete except updateByGuidKey, and its service
     * context supplies the ContentResolver.
     */
    private Z7Account mAccount;
    /**
     * Last local key handed out. It only advances in memory and is rebuilt from the stored rows
     * each time a mapper is constructed.
     */
    private int mCounter;
    
	public BaseKeyMapper(Z7Account account) {
        mAccount = account;
        mCounter = getMaxLocalKey();
        // Example: if the largest stored local key is 40, the counter starts at 114 and the first
        // generated key is 115; if it is 300, the first is 301. Generated keys therefore stay
        // above the fixed folder keys from getPredefinedKey, which are 1–5 and 101–114.
        mCounter = mCounter > LAST_PREDEFINED_KEY ? mCounter :  LAST_PREDEFINED_KEY;
    }
    
    public Integer getLocalKey(String serverKey) {
        
        // A server id of "0" maps to local key 0, mirroring getServerKey. Null is treated the same
        // way, and neither case queries the provider.
        if ((serverKey == null) || ("0".equals(serverKey))) {
            return 0;
        }
        
        int localKey = 0;
        
        // The server key is bound as a selection argument and the account id is appended to the
        // text. Only the first row is read, so duplicate server keys resolve to whichever row the
        // provider returns first.
        Cursor cursor = mAccount.getServiceContext().getContext().getContentResolver().query(
                EasKeyMap.CONTENT_URI,
                PROJECTION, "server_key=? AND account_id=" + mAccount.getAccountId() , new String[]{ serverKey }, null);
        
        // A null cursor and any exception while reading both end with 0, the same value as "not
        // found".
        if (cursor != null) {
        try {
            if (cursor.moveToFirst()) {
                localKey = cursor.getInt(cursor.getColumnIndex("local_key"));
                }
            } catch (Exception e) {
            	if (Z7Logger.isLoggable(Level.SEVERE)) {
            		Z7Logger.log(Level.SEVERE, TAG, "Filed to get local key: ", e);
            	}
            } finally {
            	cursor.close();
            }
        }
        
        return localKey;
    }
    
    /**
     * Same lookup as getLocalKey(String), but matched on the guid column; a null or empty guid
     * returns 0 without a query.
     */
    public Integer getLocalKeyByGuid(String guid) {
        int localKey = 0;
        
        if ((guid == null) || (guid.length() == 0)) {
            return 0;
        }
        
        Cursor cursor = mAccount.getServiceContext().getContext().getContentResolver().query(
                EasKeyMap.CONTENT_URI,
                PROJECTION,
                "guid=? AND account_id=" + mAccount.getAccountId(), new String[]{guid}, null);
        

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    localKey = cursor.getInt(cursor.getColumnIndex("local_key"));
                }
            } catch (Exception e) {
            	if (Z7Logger.isLoggable(Level.SEVERE)) {
            		Z7Logger.log(Level.SEVERE, TAG, "Filed to get local key: ", e);
            	}
            } finally {
            	cursor.close();
            }
        }
        
        return localKey;
        
    }
    
    public String getServerKey(Integer localKey, boolean generate) {

        String serverKey = getServerKey(localKey);
        
        // Only when no row for this local key has a server key and generation is requested: a
        // random UUID is inserted as the guid of a new row holding localKey, with no server_key
        // set, and the UUID is returned to the caller.
        if (serverKey == null && generate) {
            serverKey = UUID.randomUUID().toString();
            insertIntoDB(null, localKey, serverKey);
        }
        
        return serverKey;
    }
    
    public String getServerKey(Integer localKey) {
        
        // Inverse of the special case in getLocalKey(String): 0 yields "0" without a query.
        if (localKey.intValue() == 0) {
            return "0";
        }
        
        String serverKey = null;
        
        Cursor cursor = mAccount.getServiceContext().getContext().getContentResolver().query(
                EasKeyMap.CONTENT_URI,
                PROJECTION, "local_key=? AND account_id=" + mAccount.getAccountId(), new String[]{ localKey.toString() }, null);
        
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    serverKey = cursor.getString(cursor.getColumnIndex("server_key"));
                }
            } catch (Exception e) {
            	if (Z7Logger.isLoggable(Level.SEVERE)) {
            		Z7Logger.log(Level.SEVERE, TAG, "Filed to get server key: ", e);
            	}
            } finally {
            	cursor.close();
            }
        }

        return serverKey;
    }
    
    public Integer getLocalKey(SyncItem syncItem) {
        
        // An existing mapping for the server id wins; otherwise a root folder of a recognised type
        // gets its fixed key, and anything else takes the next counter value. Because the counter
        // starts at 115 or higher, the result is never 0.
        int localKey = getLocalKey(syncItem.getServerId());
        
        if (localKey == 0) {
            
            if (syncItem instanceof Folder) {
                localKey = getPredefinedKey((Folder)syncItem);
            }
            
            if (localKey == 0) {
                localKey = getNextLocalId();
            }
            
            // Persisting at once, with the server id and no guid, makes later lookups of the same
            // server id return this key instead of allocating another.
            insertIntoDB(syncItem.getServerId(), localKey, null);
        }
        
        return localKey;
    }
    
    private int getNextLocalId() {
        
        // Pre-increment: with the counter at 114 this returns 115 and stores 115, so successive
        // calls give 115, 116 and so on.
        return ++mCounter;
    }
    
    // Maps the EAS folder type of a root folder to its predefined local key, 0 if none
    private int getPredefinedKey(Folder folder) {
        
        // Non-root folders always fall through to 0, which sends getLocalKey to the counter.
        if (folder.isRoot()) {
        	switch (folder.getType()) {
            case 2:
                return 1;
            case 3:
                return 4;
            case 4:
                return 3;
            case 5:
                return 5;
            case 6:
                return 2;
            case 7:
                return KeyMapper.Z7_SYNC_PREDEFINED_FOLDER_ID_TASKS;
            case 8:
                return KeyMapper.Z7_SYNC_PREDEFINED_FOLDER_ID_CALENDAR;
            case 9:
                return KeyMapper.Z7_SYNC_PREDEFINED_FOLDER_ID_CONTACTS;
            case 10:
                return KeyMapper.Z7_SYNC_PREDEFINED_FOLDER_ID_NOTES;
            case 11:
                return KeyMapper.Z7_SYNC_PREDEFINED_FOLDER_ID_JOURNAL;
            case 12:
                // For type 12 the fixed key depends on an exact, case-sensitive match of the
                // display name; any other name yields 0.
                if ("Sync Issues".equals(folder.getDisplayName())) {
                	return KeyMapper.Z7_SYNC_PREDEFINED_FOLDER_ID_SYNC_ISSUES;
                } else if ("RSS Feeds".equals(folder.getDisplayName())) {
                    return KeyMapper.Z7_SYNC_PREDEFINED_FOLDER_ID_RSS_FEEDS;
                } else {
                	return 0;
                }
            case 14:
            	return KeyMapper.Z7_SYNC_PREDEFINED_FOLDER_ID_SUGGESTED_CONTACTS;
            case 15:
            	return KeyMapper.Z7_SYNC_PREDEFINED_FOLDER_ID_USER_TASKS;
            case 16:
            	return KeyMapper.Z7_SYNC_PREDEFINED_FOLDER_ID_USER_JOURNAL;
            case 17:
            	return KeyMapper.Z7_SYNC_PREDEFINED_FOLDER_ID_USER_NOTES;
            case 18:
            	return KeyMapper.Z7_SYNC_PREDEFINED_FOLDER_ID_UNKNOWN;
            case 19:
            	return KeyMapper.Z7_SYNC_PREDEFINED_FOLDER_ID_RECIPIENT_INFORMATION_CACHE;
            default:
                break;
            }
        }
        
        return 0;
    }
    
    public boolean updateByServerKey(String tmpServerKey, String serverKey, String guid) {
        
        // Passing null as the local key leaves local_key unchanged, and a null guid likewise keeps
        // the stored guid. The method returns true when at least one row of this account with
        // tmpServerKey was changed.
        ContentValues cv = createContentValues(serverKey, null, guid);
        
        
        return mAccount.getServiceContext().getContext().getContentResolver().update(EasKeyMap.CONTENT_URI,
            cv, "server_key=? AND account_id=" + mAccount.getAccountId(), new String[] {tmpServerKey}) > 0;
        
    }
    
    public boolean updateByGuidKey(String serverKey, String tmpLocalKey, String guid) {
    	
    	ContentValues cv = createContentValues(serverKey, tmpLocalKey, guid);    
    	
    	// The match is on guid alone, with no account_id condition. The row receives server_key
    	// and the string tmpLocalKey as local_key, and null arguments leave their columns
    	// unchanged.
    	return mAccount.getServiceContext().getContext().getContentResolver().update(EasKeyMap.CONTENT_URI,
    			cv, "guid=?", new String[] {guid}) > 0;
    	
    }
    
    public boolean updateByLocalKey(String serverKey, Integer tmpLocalKey, String guid) {
        
        // The matched row gets the same local_key written back, so in effect only server_key and
        // guid change.
        ContentValues cv = createContentValues(serverKey, tmpLocalKey.toString(), guid);
        
        return mAccount.getServiceContext().getContext().getContentResolver().update(EasKeyMap.CONTENT_URI,
            cv, "local_key=? AND account_id=" + mAccount.getAccountId(), new String[] {tmpLocalKey.toString()}) > 0;
        
    }
    
    public void mapKeys(String serverKey, Integer localKey, String guid) {
        // Inserts without first checking for an existing row with the same keys.
        insertIntoDB(serverKey, localKey, guid);
    }
    
    public void remove(Integer localKey) {
        // Both remove overloads go through deleteFromDB and delete every row of this account whose
        // column equals the key.
        deleteFromDB("local_key", localKey.toString());
    }
    
    public void remove(String serverKey) {
        deleteFromDB("server_key", serverKey);
    }
    
    public void removeAll() {
    	// Removes all mappings for this account only. The counter is not reset, so new keys
    	// continue from its current value.
    	mAccount.getServiceContext().getContext().getContentResolver().delete(EasKeyMap.CONTENT_URI, "account_id=" + mAccount.getAccountId(), null);
    }
    
    public boolean containsKey(String serverKey) {
        Cursor cursor = mAccount.getServiceContext().getContext().getContentResolver().query(
                EasKeyMap.CONTENT_URI,
                PROJECTION,
                "server_key=? AND account_id=" + mAccount.getAccountId(), new String[]{ serverKey }, null); 
        
        if (cursor != null) {
            try {
                // Succeeding here already means at least one row, so any match yields true. A null
                // cursor, no match or a read error all yield false.
                if (cursor.moveToFirst()) {
                    return cursor.getCount() > 0;
                }
            } catch (Exception e) {
            	if (Z7Logger.isLoggable(Level.SEVERE)) {
            		Z7Logger.log(Level.SEVERE, TAG, "Filed to contains server key: ", e);
            	}
            } finally {
            	cursor.close();
            }
        }
        
        return false;
    }
    
    private void insertIntoDB(String serverKey, Integer localKey, String guid) {
        
		ContentValues cv = createContentValues(serverKey, localKey.toString(), guid);
		// Only inserts add account_id, so every row this class creates belongs to the mapper's
		// account. Null keys are left out of the inserted values.
		cv.put("account_id", mAccount.getAccountId());
    	
    	mAccount.getServiceContext().getContext().getContentResolver().insert(EasKeyMap.CONTENT_URI, cv);
    }
    
    private void deleteFromDB(String column, String key) {
        
        // The column name is concatenated into the selection, and the callers pass only
        // "local_key" or "server_key"; the key itself is bound as an argument.
        mAccount.getServiceContext().getContext().getContentResolver().delete(EasKeyMap.CONTENT_URI,
            column + "=? AND account_id=" + mAccount.getAccountId(), new String[] {key});
        
    }
    
    /**
     * Shared by insert and update. A null argument omits its column, which in an update keeps the
     * stored value.
     */
    private ContentValues createContentValues(String serverKey, String localKey, String guid) {
        
        ContentValues cv = new ContentValues();
        
        if (serverKey != null) {
            cv.put("server_key", serverKey);
        }
        
        if (localKey != null) {
            cv.put("local_key", localKey);
        }
        
        if (guid != null) {
        	cv.put("guid", guid);
        }
        
        return cv;
    }

	public String getGuidKey(Integer localKey) {
		// Unlike getServerKey, local key 0 yields null rather than a sentinel string.
		if (localKey.intValue() == 0) {
			return null;
		}

		String guid = null;

		Cursor cursor = mAccount.getServiceContext().getContext()
				.getContentResolver().query(EasKeyMap.CONTENT_URI, PROJECTION,
						"local_key=? AND account_id=" + mAccount.getAccountId(),
						new String[] { localKey.toString() }, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					guid = cursor.getString(cursor.getColumnIndex("guid"));
				}
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, TAG, "Filed to get guid: ", e);
				}
			} finally {
				cursor.close();
			}
		}

		return guid;
	}

    private int getMaxLocalKey() {
        // Sorting by local_key descending makes the first row the maximum. Here the account id is
        // bound as an argument instead of being concatenated.
        Cursor cursor = mAccount.getServiceContext().getContext().getContentResolver().query(
                EasKeyMap.CONTENT_URI,
                PROJECTION,
                "account_id=?",
                new String[] {Integer.toString(mAccount.getAccountId())},
                "local_key DESC");

        // An account with no rows, or a failed query, gives 0, which the constructor then raises
        // to LAST_PREDEFINED_KEY.
        int max = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    max = cursor.getInt(cursor.getColumnIndex("local_key"));

                    if(Z7Logger.isLoggable(Level.FINE)) {
                        Z7Logger.log(Level.FINE, TAG, " MaxLocalKey = " + max);
                    }
                }
            } catch (Exception e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, TAG, "Failed to get max local key: ", e);
                }
            } finally {
                cursor.close();
            }
        }

        return max;
    }
}
