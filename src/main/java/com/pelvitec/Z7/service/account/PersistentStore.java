package com.pelvitec.Z7.service.account;

import com.pelvitec.Z7.shared.Z7Logger;

import java.io.IOException;
import java.util.List;

/**
 * Abstract basis for named persistent stores.
 */
public abstract class PersistentStore {

	protected int accountId;

	protected int kind;

	protected String name;

	protected PersistentStore(int kind, int accountId) {

		// Computed from the arguments before the fields are set; it is null for an unknown kind.
		name = storeName(kind, accountId);
		this.kind = kind;
		this.accountId = accountId;
	}

	@Override
	public String toString() {
		return name;
	}

	abstract int write(int storeKey, Object object) throws StoreException, IOException;

	public abstract boolean remove(int storeKey);

	public abstract Object read(int key);

	public abstract List list();

	abstract void destroyStore();

	/**
	 * Returns the name of the store for the given store kind and account id,
	 * or null for an unknown kind. The store itself is not created here.
	 */
	public static String storeName(int kind, int accountId) {

		String name = String.valueOf(accountId);

		switch (kind) {

		case 1:
			name += ".Z7Folders";
			break;
		case 15:
			name += ".voice_mail";
			break;
		case 19:
			name += ".feed_folder";
			break;
		case 20:
			name += ".feed_items";
			break;
		case 12:
			name += ".calendar_index";
			break;
		case 13:
			name += ".calendar_data";
			break;
		case 4:
			// Packs the low byte first, then bits 8 to 23; bits above 23 are dropped. Example:
			// 0x1203 gives "3.sync.18".
			name = (accountId & 0xFF) + ".sync." + ((accountId & 0xFFFF00) >> 8);
			break;
		case 5:
			// The trailing dot is part of the name, e.g. "7.syncTxLog.".
			name += ".syncTxLog.";
			break;
		case 6:
			name += ".pendingTx";
			break;

		case 9:
			// Kinds 9, 7 and 11 ignore accountId, so every account shares one store name.
			name = "contact_cache";
			break;

		case 7:
			name = "pendingAttLog";
			break;

		case 11:
			name = "reminder";
			break;
		default:
			Z7Logger.severe("PersistenceCore", "STORE NAEM NOT FOUND:"
					+ kind + " [" + accountId + "]");
			// Unknown kinds are logged and return null instead of throwing.
			name = null;
			break;
		}

		return name;
	}
}
