/*
 * Handles system sync requests for the app's accounts, acting only on manual requests whose extras
 * set "force" to true. For such a request it reads the account's internal id through AccountHelper
 * and maps the authority to a sync type. It then runs a blocking SyncAdapterHelper on the sync
 * thread. Automatic requests are logged and dropped, and the SyncResult is left untouched.
 */
package com.pelvitec.Z7.adapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.pelvitec.Z7.account.AccountHelper;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
	
	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	 @Override
	    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, final SyncResult syncResult) {

	        // A missing "force" key counts as an automatic request.
	        boolean isManualSync = extras.getBoolean("force", false);

	        if (Z7Logger.isLoggable(Level.INFO)) {
	            Z7Logger.log(Level.INFO, "Z7SyncAdapter", "onPerformSync " + account + " auth:" + authority + " B:" + extras + " cp:" + provider + " Manual:" + isManualSync  + " Result: " + syncResult);
	        }

	        if (!isManualSync) {
	            Z7Logger.info("Z7SyncAdapter", "Automatic sync request received. Ignoring...");
	        } else {

	            Context ctx = getContext();
	            AccountHelper accountHelper = AccountHelper.getInstance(ctx);

	            int accountId = accountHelper.getAccountId(account);

	            int syncType = getSyncType(authority);

	            performSync(ctx, accountId, syncType);
	        }
	    }

	    private void performSync(Context ctx, int accountId, int syncType) {
	    	// AccountHelper returns 0 when no valid id is stored, so such accounts are skipped.
	    	if (accountId > 0) {
	            // runSync blocks this thread until the sync-done event arrives or two minutes
	            // pass.
	            new SyncAdapterHelper(ctx, accountId, syncType, true).runSync();
	        }
	    }

	    // Maps a sync authority to the sync type: 258 contacts, 257 calendar, 256 anything else
	    public static int getSyncType(String authority) {
	        int ret = 256;

	        // Calling equals on the literal lets a null authority fall through to 256.
	        if ("com.android.contacts".equals(authority)) {
	            ret = 258;
	        } else if ("com.android.calendar".equals(authority) || "calendar".equals(authority)) {
	            ret = 257;
	        }

	        return ret;
	    }
}
