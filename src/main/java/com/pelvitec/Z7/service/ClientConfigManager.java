/*
 * Maps binder callers to client ids and caches client configurations read from the Clients
 * content-provider table. On the first call from an unknown uid, getCallingClientId registers that
 * uid's packages whose manifest names a permission, then binds the uid to the first table
 * permission the caller holds. uidToClientId and clientsById are the shared caches; changes to
 * uidToClientId happen under the instance lock. Provider queries and inserts made on a caller's
 * behalf mostly run with the binder identity cleared. onPackageRemoved drops both cache entries
 * and the table rows for a removed package.
 */
package com.pelvitec.Z7.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Process;

import com.pelvitec.Z7.common.ResultCallback;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Clients;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ClientConfigManager {

	private final Context context;
	private PackageManager packageManager;

	/**
	 * Maps calling uid to client id. A uid stays absent when none of the permissions it holds
	 * matched, so its next call tries registration again.
	 */
	private HashMap uidToClientId = new HashMap();
    /**
     * Maps client id to ClientConfig, and is package-visible so ClientConfigLoader can fill it.
     * loadClients, registerPackage and the loader add entries; only onPackageRemoved removes them.
     */
    HashMap clientsById = new HashMap();

	private static ClientConfigManager instance = null;



	/**
	 * Creates the single instance on the first call; later calls ignore ctx and return the same
	 * manager.
	 */
	public static ClientConfigManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new ClientConfigManager(ctx);
		}
		return instance;
	}

	private ClientConfigManager(Context context) {
		// Keeps the application context rather than ctx, because the static instance would
		// otherwise keep the caller's context referenced.
		this.context = context.getApplicationContext();
		packageManager = context.getPackageManager();
	}

	/**
	 * Returns 0 for a call from this process, -1 when the caller's uid maps to no client, and
	 * otherwise the registered id.
	 */
	public int getCallingClientId() {
		if (isSelfCall()) return 0;
		final int callingUid = Binder.getCallingUid();
		final Integer clientId;
		synchronized (this) {
			// Checked under the lock so two threads with the same uid do not both
			// register it.
			if (!uidToClientId.containsKey(Integer.valueOf(callingUid))) {
				// The uid's packages must be in the table before registerCallingClient reads the
				// permission map, so that a package registered here can match on this same call.
				registerClientsForUid(callingUid);
				registerCallingClient();
				Z7Logger.finest("ClientConfigMgr",
						"getClientIdFromBinder, uid=" + callingUid);
			}
			clientId = (Integer) uidToClientId
					.get(Integer.valueOf(callingUid));
		}
		// A null mapping means registration found no permission the caller holds.
		return clientId != null ? clientId.intValue() : -1;
	}

	/**
	 * Returns the _id of the first row for the package, or -1 when the cursor is null, there are
	 * no rows, or the query throws (the error is logged, not rethrown).
	 */
	public int getClientIdForPackage(String packageName) {
		Cursor cursor = null;
		int clientId = -1;
		try {
			cursor = context.getContentResolver().query(Clients.clientsUri,
					new String[] { "_id" }, "package_name=?",
					new String[] { packageName }, null);

			if (cursor == null) {
				return -1;
			}
			try {
				clientId = cursor.moveToFirst() ? cursor.getInt(0) : -1;
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			Z7Logger.warning("ClientConfigMgr",
					"Failed to retrieve client id for package" + packageName, e);
		}
		return clientId;
	}

	/**
	 * Ids 0 and -1 make getClientConfig throw IllegalArgumentException unless they are already
	 * cached.
	 */
	public String getPermissionForClient(int clientId) {
		ClientConfig clientConfig = getClientConfig(clientId);
		return clientConfig != null ? clientConfig.permission : null;
	}

	/**
	 * Reloads every row into the cache first. The read-only keySet view also reflects later cache
	 * changes.
	 */
	public Set getClientIds() {
		loadClients();
		return Collections.unmodifiableSet(clientsById.keySet());
	}

	/**
	 * Adds or replaces cache entries, but never drops cached ids whose rows have since gone.
	 */
	private void loadClients() {
		Cursor cursor = context.getContentResolver().query(Clients.clientsUri,
				null, null, null, null);
		if (cursor != null)
			try {
				while (cursor.moveToNext()) {
					int clientId = cursor.getInt(cursor
							.getColumnIndex("_id"));
					ClientConfig clientConfig = new ClientConfig(cursor);
					clientsById.put(Integer.valueOf(clientId), clientConfig);
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
	}

	/**
	 * On a cache miss the row is loaded synchronously with the caller's identity cleared. If no
	 * row exists the cache gets no entry, the result is null, and the next call queries again.
	 */
	public ClientConfig getClientConfig(int clientId) {
		Object object = null;
		if (!clientsById.containsKey(Integer.valueOf(clientId)))
			runAsSelf(new ClientConfigLoader(this, clientId));
		object = clientsById.get(Integer.valueOf(clientId));
		return (ClientConfig) object;
	}

	/**
	 * Self-calls return 0 and pass; a caller with no client gets a SecurityException.
	 */
	public int requireClientId() {
		int clientId = getCallingClientId();
		if (clientId == -1) {
			throw new SecurityException("No client found for uid "
					+ Binder.getCallingUid());
		}
		return clientId;
	}

	/**
	 * Binds the calling uid to the client of the first permission it holds, where 0 from
	 * checkCallingPermission means granted. If the caller holds several, HashMap order decides
	 * which one wins; if it holds none, nothing is stored.
	 */
	private void registerCallingClient() {
		final java.util.Map permissionToClientMap = getPermissionToClientMap();
		for (Iterator iterator = permissionToClientMap.keySet()
				.iterator(); iterator.hasNext();) {
			final String permission = (String) iterator.next();
			if (context.checkCallingPermission(permission) != 0) {
				continue;
			}
			final int callingUid = Binder.getCallingUid();
			final int clientId = ((Integer) permissionToClientMap
					.get(permission)).intValue();
			Z7Logger.fine("ClientConfigMgr", "Permission " + permission
					+ " matches for uid " + callingUid + ", clientId="
					+ clientId);
			uidToClientId.put(Integer.valueOf(callingUid),
					Integer.valueOf(clientId));
			break;
		}
	}

	/**
	 * Throws for 0 (self) and -1 (no client) and returns null when no row has this id. The cursor
	 * is closed on every path, including the early return.
	 */
	final ClientConfig loadClientConfig(int clientId) {

		if ((clientId == 0) || (clientId == -1)) {
			throw new IllegalArgumentException(
					"No client configuration for id " + clientId);
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Clients.clientsUri,
					null, "_id=" + clientId, null, null);
			if (cursor != null)
				if (cursor.moveToFirst())
					return new ClientConfig(cursor);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

    /**
     * Builds a permission-to-client-id map from every row; if two rows share a permission, the
     * later row's id wins. The query runs as this process, and the caller's identity is restored
     * even if it throws.
     */
    private java.util.Map getPermissionToClientMap()
    {
        java.util.Map map = new HashMap();
        long callingIdentity = Binder.clearCallingIdentity();
        try
        {
            Cursor cursor = context.getContentResolver().query(Clients.clientsUri, new String[] {
                "_id", "permission"
            }, null, null, null);
            if (cursor != null)
            {
                try
                {
                    while (cursor.moveToNext())
                    {
                        map.put(cursor.getString(1), Integer.valueOf(cursor.getInt(0)));
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
        }
        finally
        {
            Binder.restoreCallingIdentity(callingIdentity);
        }
        return map;
    }

    /**
     * Collects the package names of all rows, querying as this process.
     */
    private Set getPackageNames()
    {
        Set packageMap = new HashSet();
        long callingIdentity = Binder.clearCallingIdentity();
        try
        {
            Cursor cursor = context.getContentResolver().query(Clients.clientsUri, new String[] {
                "_id", "package_name"
            }, null, null, null);
            if (cursor != null)
            {
                try
                {
                    while (cursor.moveToNext())
                    {
                        packageMap.add(cursor.getString(1));
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
        }
        finally
        {
            Binder.restoreCallingIdentity(callingIdentity);
        }
        return packageMap;
    }

	/**
	 * Registers only those packages of the uid that have no row yet, so repeated calls do not
	 * insert a package twice.
	 */
	private void registerClientsForUid(int uid) {
		Set registeredPackages = getPackageNames();
		String packagesForUid[] = packageManager.getPackagesForUid(uid);
		for ( int i = 0, j = packagesForUid.length; i < j; i++) {
			String packageForUid = packagesForUid[i];
			if (!registeredPackages.contains(packageForUid))
				registerPackage(packageForUid);
		}

	}

	private void registerPackage(String packageToRegister) {
		try {
			final ClientConfig clientConfig = ClientConfig.load(context, packageToRegister);
			if (clientConfig != null) {
					// A row is inserted only when the manifest's permission is declared by that
					// same package and the current caller holds it; if either check fails, nothing
					// is registered.
					boolean isPermissionDefinedBy = isPermissionDefinedBy(clientConfig.packageName, clientConfig.permission);
					boolean hasCallingPermission = hasCallingPermission(clientConfig.permission);
				if (isPermissionDefinedBy && hasCallingPermission) {
					final int clientId = insertClient(clientConfig);
					if (clientId != -1)
						clientsById.put(Integer.valueOf(clientId),
								clientConfig);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Z7Logger.warning("ClientConfigMgr",
					"Package to register not found: " + packageToRegister);
		}
	}

	/**
	 * Returns false when the permission is unknown or the lookup throws; the error is logged as
	 * severe.
	 */
	private boolean isPermissionDefinedBy(String packageName, String permission) {
		boolean valid = false;
		try {
			PermissionInfo info = packageManager.getPermissionInfo(permission,
					0);
			valid = packageName.equals(info.packageName);
		} catch (Exception e) {
			Z7Logger.severe("ClientConfigMgr", "Could not verify package "
					+ packageName + " defines permission " + permission, e);
		}
		return valid;
	}

	private boolean hasCallingPermission(String permission) {
		return context.checkCallingPermission(permission) == 0;
	}

	/**
	 * Returns the new row id parsed from the insert's URI, or -1 if the insert or the parsing
	 * throws (a null URI also ends in -1 through the catch). The insert runs as this process.
	 */
	private int insertClient(ClientConfig clientConfig) {
		int clientId = -1;

		long callingIdentity = Binder.clearCallingIdentity();
		try {
			final ContentValues cv = clientConfig.toContentValues();
			final Uri uri = context.getContentResolver().insert(
					Clients.clientsUri, cv);
			Z7Logger.fine("ClientConfigMgr", "client added with permission "
					+ clientConfig.permission + "/" + clientConfig.packageName
					+ " from:" + Binder.getCallingUid());
			clientId = (int) ContentUris.parseId(uri);
		} catch (Exception e) {
			Z7Logger.warning("ClientConfigMgr", "Could not insert client", e);
		} finally {
			Binder.restoreCallingIdentity(callingIdentity);
		}
		return clientId;
	}

	private int deleteClientsForPackage(String packageName) {
		ContentResolver cr = context.getContentResolver();
		return cr.delete(Clients.clientsUri, "package_name=?",
				new String[] { packageName });
	}

	/**
	 * Uses the same lock as the lookup in getCallingClientId.
	 */
	public synchronized void removeUid(int uid) {
		uidToClientId.remove(Integer.valueOf(uid));
	}

	/**
	 * The uid mapping is dropped first, and the package's id is looked up before its rows are
	 * deleted, because the lookup needs the row. Returns that id, or -1 when the package had no
	 * row.
	 */
	public int onPackageRemoved(String packageName, int uid) {
		Z7Logger.info("ClientConfigMgr", "packageRemoved, package="
				+ packageName + ", uid=" + uid);
		removeUid(uid);
		int clientId = getClientIdForPackage(packageName);

		if (clientId != -1) {
			clientsById.remove(Integer.valueOf(clientId));
			final int deleted = deleteClientsForPackage(packageName);
			Z7Logger.fine("ClientConfigMgr", "packageRemoved:" + packageName
					+ " removed clients:" + deleted);
		}
		return clientId;
	}

	public void enforceSelfCall() {
		if (!isSelfCall())
			throw new SecurityException("Not a self-call");
	}

	/**
	 * True only when both uid and pid equal this process's own. Binder reports this process's uid
	 * and pid outside an incoming IPC, so direct in-process calls also count.
	 */
	public boolean isSelfCall() {
		return (Binder.getCallingUid() == Process.myUid())
				&& (Binder.getCallingPid() == Process.myPid());
	}

	/**
	 * Runs the runnable synchronously, and restores the caller's identity in finally even if it
	 * throws.
	 */
	public static void runAsSelf(Runnable runnable) {
		long callingIdentity = Binder.clearCallingIdentity();
		try {
			runnable.run();
		} finally {
			Binder.restoreCallingIdentity(callingIdentity);
		}
	}

	/**
	 * Returns the client_id of the first matching account row, or -1 when there is none.
	 */
	public int getClientIdForAccount(int accountId) {
		final Cursor cursor = context.getContentResolver().query(
				Accounts.accountsUri, new String[] { "client_id" },
				"account_id=?", new String[] { String.valueOf(accountId) },
				null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Passes only when the returned count is exactly 1 for this account and the caller's client
	 * id; no row, or a count of 0 or 2, throws SecurityException. Self-calls skip the check.
	 * getCallingClientId may first register the caller.
	 */
	public void checkAccountOwnership(int accountId) {
		if (isSelfCall()) return;
		final Cursor cursor = context.getContentResolver().query(
				Accounts.accountCountUri,
				new String[] {},
				"account_id=? AND client_id=?",
				new String[] { String.valueOf(accountId),
						String.valueOf(getCallingClientId()) }, null);
		try {
			if ((!cursor.moveToFirst()) || (cursor.getLong(0) != 1L))
				throw new SecurityException("Caller does not own account "
						+ accountId);
		} finally {
			if (cursor != null) cursor.close();
		}
	}

    /**
     * Returns distinct ids in query order; the contains check keeps out duplicates at linear cost
     * per row.
     */
    final List getAllClientIds()
    {
        ArrayList clientList = new ArrayList();
        Cursor cursor = context.getContentResolver().query(Clients.clientsUri, new String[] {
            "_id"
        }, null, null, null);
        try
        {
            while (cursor.moveToNext())
            {
                int clientId = cursor.getInt(0);
                if (!clientList.contains(Integer.valueOf(clientId)))
                    clientList.add(Integer.valueOf(clientId));
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return clientList;
    }

    /**
     * Calls resultCallback once per client id, synchronously, with the binder identity cleared for
     * both the query and the callbacks.
     */
    public void forEachClient(ResultCallback resultCallback)
    {
        runAsSelf(new ClientIdVisitor(this, resultCallback));
    }
}
