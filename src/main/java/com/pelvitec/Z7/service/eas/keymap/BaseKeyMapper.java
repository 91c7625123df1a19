package com.pelvitec.Z7.service.eas.keymap;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvitec.Z7.common.contract.EasKeyMap;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.SyncItem;

import java.util.logging.Level;

/**
 * Maps string server keys to integer local keys and optional guids. Rows live in the EasKeyMap
 * provider, and most queries also filter on this account's id. A local key of 0 means "no
 * mapping".
 */
public class BaseKeyMapper implements KeyMapper {

	private static final String[] COLUMNS = new String[] {
			"server_key",
			"local_key",
			"guid" };

	private Z7Account service;

	/**
	 * The last local key handed out. It is kept only in memory and is seeded once, in the
	 * constructor, from the largest stored local key.
	 */
	private int localKeyCounter;

	public BaseKeyMapper(Z7Account pService) {
		service = pService;

		// generated keys start above the range reserved for folder keys
		localKeyCounter = Math.max(queryMaxLocalKey(), 114);
	}

	/**
	 * Gets the client key for the specified server key. If no such key exists,
	 * then 0 is returned.
	 */
	@Override
	public Integer getLocalKeyForServerKey(String serverKey) {
		// Null and "0" both give 0, the same value as "not found".
		if (serverKey == null || serverKey.equals("0"))
			return 0;
		Integer result = 0;

		Cursor c = service.getSession()
				.getContext()
				.getContentResolver()
				.query(EasKeyMap.easKeyMapUri,
						COLUMNS,
						"server_key=? AND account_id="
								+ service.getAccountId(),
						new String[] { serverKey }, null);

		if (c != null) {
			try {
				// If several rows match, only the first one is used.
				if (c.moveToFirst()) {
					result = c.getInt(c
							.getColumnIndex("local_key"));
				}

			} catch (Exception ex) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, "BaseKeyMapper",
							"Filed to get local key: ", ex);
				}
			} finally {
				c.close();
			}
		}

		return result;
	}

	/**
	 * Gets the client key for the specified guid. If no such key exists,
	 * then 0 is returned.
	 */
	@Override
	public Integer getLocalKeyForGuid(String guid) {
		if (guid == null || guid.length() == 0)
			return 0;
		Integer result = 0;

		Cursor c = service.getSession()
				.getContext()
				.getContentResolver()
				.query(EasKeyMap.easKeyMapUri,
						COLUMNS,
						"guid=? AND account_id="
								+ service.getAccountId(),
						new String[] { guid }, null);

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					result = c.getInt(c
							.getColumnIndex("local_key"));
				}

			} catch (Exception ex) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, "BaseKeyMapper",
							"Filed to get local key: ", ex);
				}

			} finally {
				c.close();
			}
		}

		return result;
	}

	/**
	 * Gets the server key for the specified client key. If no such key exists,
	 * then null is returned.
	 */
	@Override
	public String getServerKeyForLocalKey(Integer localKey) {
		// Unboxing means a null localKey throws here. Local key 0 maps back to server key "0".
		if (localKey == 0)
			return "0";

		String result = null;

		Cursor c = service.getSession()
				.getContext()
				.getContentResolver()
				.query(EasKeyMap.easKeyMapUri,
						COLUMNS,
						"local_key=? AND account_id="
								+ service.getAccountId(),
						new String[] { localKey.toString() }, null);

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					result = c.getString(c
							.getColumnIndex("server_key"));
				}

			} catch (Exception ex) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, "BaseKeyMapper",
							"Filed to get server key: ", ex);
				}
			} finally {
				c.close();
			}
		}

		return result;
	}

	/**
	 * Looks for a client key for the server key on the specified item. If there
	 * isn't one already in the DB, then the key is generated, stored and
	 * returned.
	 */
	@Override
	public Integer getOrCreateLocalKey(SyncItem item) {
		// An existing mapping wins. Only an unknown server key gets a new local key, and only then
		// is a row inserted.
		Integer localKey = getLocalKeyForServerKey(item.getServerId());

		if (localKey != 0) {
			return localKey;
		}

		// Special case for folders that have defined types
		if (item instanceof Folder) {
			localKey = localKeyForFolder((Folder) item);
		}

		// Otherwise, generate a client key
		if (localKey == 0)
			localKey = nextLocalKey();

		// Insert the new mapping into the DB
		insertRow(item.getServerId(), localKey, null);

		return localKey;
	}

	/**
	 * Pre-increment: if the counter is 114, this returns 115 and the counter becomes 115.
	 */
	private int nextLocalKey() {
		return ++localKeyCounter;
	}

	/**
	 * Returns the fixed local key for a default folder type of a root folder (Drafts 4, so that
	 * the server's Drafts is the local one), or 0 when there is none. That covers folders below
	 * the root, unlisted types and unmatched type-12 names.
	 */
	private int localKeyForFolder(Folder folder) {
		if (folder.isRootParent()) {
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
				return 101;

			case 8:
				return 102;

			case 9:
				return 103;

			case 10:
				return 104;

			case 11:
				return 105;

			case 12:
				// For type 12, only these two folder names get fixed keys.
				if ("Sync Issues".equals(folder.getName())) {
					return 107;
				}

				if ("RSS Feeds".equals(folder.getName())) {
					return 108;
				}
				break;

			case 14:
				return 106;

			case 15:
				return 110;

			case 16:
				return 111;

			case 17:
				return 112;

			case 18:
				return 113;

			case 19:
				return 114;

			default:
				break;
			}
		}
		return 0;
	}

	@Override
	public boolean updateByServerKey(String serverKey, String newServerKey,
			String guid) {
		// Null arguments are left out of the values, so those columns keep their old contents.
		// This match is on server_key within this account.
		ContentValues values = buildValues(newServerKey, (String) null, guid);

		return service
				.getSession()
				.getContext()
				.getContentResolver()
				.update(EasKeyMap.easKeyMapUri,
						values,
						"server_key=? AND account_id="
								+ service.getAccountId(),
						new String[] { serverKey }) > 0 ? true : false;
	}

	@Override
	public boolean updateByLocalKey(String serverKey, Integer localKey,
			String guid) {
		// localKey must not be null, because toString() is called on it.
		ContentValues values = buildValues(serverKey,
				localKey.toString(), guid);

		return service
				.getSession()
				.getContext()
				.getContentResolver()
				.update(EasKeyMap.easKeyMapUri,
						values,
						"local_key=? AND account_id="
								+ service.getAccountId(),
						new String[] { localKey.toString() }) > 0 ? true
				: false;
	}

	/**
	 * Always insert the specified keys into the database.
	 */
	@Override
	public void storeKeyMapping(String serverKey, Integer localKey, String guid) {
		// This inserts without looking for an existing row, so repeated calls add duplicate rows.
		insertRow(serverKey, localKey, guid);
	}

	@Override
	public void deleteByLocalKey(Integer localKey) {
		deleteWhere("local_key", localKey.toString());
	}

	@Override
	public void deleteByServerKey(String serverKey) {
		deleteWhere("server_key", serverKey);
	}

	@Override
	public void deleteAll() {
		service.getSession()
				.getContext()
				.getContentResolver()
				.delete(EasKeyMap.easKeyMapUri,
						"account_id="
								+ service.getAccountId(),
						null);
	}

	/**
	 * Returns true if the DB contains the specified scrver key.
	 */
	@Override
	public boolean containsServerKey(String serverKey) {
		Cursor c = service.getSession()
				.getContext()
				.getContentResolver()
				.query(EasKeyMap.easKeyMapUri,
						COLUMNS,
						"server_key=? AND account_id="
								+ service.getAccountId(),
						new String[] { serverKey }, null);

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					// moveToFirst succeeding already means the count is at least 1. Errors and a
					// null cursor give false.
					return c.getCount() > 0 ? true : false;
				}

			} catch (Exception ex) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, "BaseKeyMapper",
							"Filed to contains server key: ", ex);
				}
			} finally {
				c.close();
			}
		}

		return false;
	}

	/**
	 * Only inserts add account_id; the update methods never change it.
	 */
	private void insertRow(String serverKey, Integer localKey, String guid) {
		ContentValues values = buildValues(serverKey,
				localKey.toString(), guid);
		values.put("account_id",
				service.getAccountId());

		service.getSession()
				.getContext()
				.getContentResolver()
				.insert(EasKeyMap.easKeyMapUri, values);
	}

	private void deleteWhere(String fieldName, String fieldValue) {
		service.getSession()
				.getContext()
				.getContentResolver()
				.delete(EasKeyMap.easKeyMapUri,
						fieldName + "=? AND account_id="
								+ service.getAccountId(),
						new String[] { fieldValue });
	}

	/**
	 * A column is put only when its value is non-null, so null means "leave unchanged" on update.
	 */
	private ContentValues buildValues(String serverKey, String localKey,
			String guid) {
		ContentValues values = new ContentValues();

		if (serverKey != null) {
			values.put("server_key", serverKey);
		}
		if (localKey != null) {
			values.put("local_key", localKey);
		}
		if (guid != null) {
			values.put("guid", guid);
		}
		return values;
	}

	@Override
	public String getGuidForLocalKey(Integer localKey) {
		// Local key 0 never has a guid.
		if (localKey == 0)
			return null;

		String result = null;

		Cursor c = service.getSession()
				.getContext()
				.getContentResolver()
				.query(EasKeyMap.easKeyMapUri,
						COLUMNS,
						"local_key=? AND account_id="
								+ service.getAccountId(),
						new String[] { localKey.toString() }, null);

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					result = c.getString(c
							.getColumnIndex("guid"));
				}

			} catch (Exception ex) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, "BaseKeyMapper",
							"Filed to get guid: ", ex);
				}
			} finally {
				c.close();
			}
		}

		return result;
	}

	/**
	 * Rows are sorted by local_key descending, so the first row holds the maximum. An empty table,
	 * a null cursor or an error give 0.
	 */
	private int queryMaxLocalKey() {
		Cursor c = service
				.getSession()
				.getContext()
				.getContentResolver()
				.query(EasKeyMap.easKeyMapUri,
						COLUMNS,
						"account_id=?",
						new String[] { Integer.toString(service.getAccountId()) },
						"local_key DESC");

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					int max = c.getInt(c
							.getColumnIndex("local_key"));
					if (Z7Logger.isLoggable(Level.FINE)) {
						Z7Logger.log(Level.FINE, "BaseKeyMapper",
								" MaxLocalKey = " + max);
					}
					return max;
				}

			} catch (Exception ex) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, "BaseKeyMapper",
							"Failed to get max local key: ", ex);
				}
			} finally {
				c.close();
			}
		}

		return 0;
	}

}
