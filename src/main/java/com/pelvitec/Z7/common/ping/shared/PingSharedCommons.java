/*
 * Finds the ping chat account and its preferences, and applies batches of operations to the ping
 * content provider. getPingAccountPreferences relies on getPingChatAccountId, which logs failures
 * and returns -1 instead of throwing.
 */
package com.pelvitec.Z7.common.ping.shared;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;

import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.logging.Level;

public class PingSharedCommons {

	public static final String TAG = "PingSharedCommons";
	
	public static Z7Preferences getPingAccountPreferences(Context context)
	{
		Z7Preferences ret = null;
		int accountId = getPingChatAccountId(context);
		// Ids of zero or below, including -1, give null preferences.
		if (accountId > 0) {
			ret = PreferencesProvider.forAccount(context, accountId);
		}
		return ret;
	}
	
	public static int getPingChatAccountId(Context context) {
		int ret = -1;
		Cursor accountCursor = null;
		try {
			// chat scope (5), excluding disabled accounts (status 5)
			accountCursor = context.getContentResolver().query(Accounts.accountsUri, PingConstants.PING_CHAT_ACCOUNT_PROJECTION, "scope = ? AND status != ?", new String[] {"5", "5"}, null);
				// Rows are scanned in cursor order and the first whose name_id equals
				// PING_CONNECTOR_STR wins; with no match the result stays -1.
				if ((accountCursor != null) && (accountCursor.getCount() > 0)) {
					if (accountCursor.moveToFirst()) {
						String pingStr = null;
						do {
							pingStr = accountCursor.getString(1);
							if (pingStr.equals(PingConstants.PING_CONNECTOR_STR)) {
								ret = accountCursor.getInt(0);
								break;
							}
						} while(accountCursor.moveToNext());
					}
				}
		} catch (Exception e) {
			// Any failure in the query or scan is logged, and the method returns whatever ret
			// held, which is -1 unless a match was already stored.
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, TAG, "Error in getPingChatAccountId ", e);
			}
		}
		finally {
			// Closed on every path, including after the break and after an exception.
			if (accountCursor != null) {
				accountCursor.close();
			}			
		}		

		return ret;	
	}
	
    /**
     * Synchronized on the class, so batches from this process run one at a time; a null or empty
     * list, a missing client or a failed batch all return null.
     */
    public static synchronized ContentProviderResult[] applyPingDBOpsBatch(ArrayList<ContentProviderOperation> dbOps, Context context) 
    {
    	ContentProviderResult[] results = null;
        if(dbOps != null && dbOps.size() > 0)
        {
        	ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(PingContent.AUTHORITY);
	        if (client != null) {
	        	try {
	        		results = client.applyBatch(dbOps);
	            }
	            catch(Exception e) {
					if (Z7Logger.isLoggable(Level.SEVERE)) {
						Z7Logger.log(Level.SEVERE, TAG, "Error in applyBatch", e);
					}
	            } finally {
	            	// Released in finally, so the client is freed whether applyBatch succeeds or
	            	// throws.
	            	client.release();
	            }
	        }
        }
        return results;
    }	
}
