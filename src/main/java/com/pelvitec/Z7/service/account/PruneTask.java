/*
 * Deletes an account's emails that are older than a cutoff. run queries them newest first, tells
 * the sync listener to prune each one, removes all of them from the provider in one delete, and
 * then broadcasts the cutoff to UI clients. While the loop runs, it turns off the shared
 * SyncDataStore.updatesEnabled flag and turns it back on just before the last prune notification.
 */
package com.pelvitec.Z7.service.account;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.sync.FolderIdentifier;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.sync.SyncService;

class PruneTask implements Runnable {

    /**
     * Captures the owning mail store for its resolver, account and folder lookups, the cutoff
     * timestamp compared against delivery_time, and the service that receives the prune
     * notifications.
     */
    PruneTask(MailSyncDataStore store, long timeLimit, SyncService handler) {
        owner = store;
        cutoffTime = timeLimit;
        listener = handler;
    }

    @Override
    public void run() {
        final Uri uri = Emails.accountEmailsUri(owner.account.getSourceId());
        Cursor cursor = owner.resolver.query(uri,
                new String[] {"_id", "folder_id", "is_unread"},
                "delivery_time<" + cutoffTime + " AND account_id=" + owner.accountId,
                null,
                "delivery_time DESC");

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Z7Logger.info("Z7ClientMailSyncDataStore", "Found " + cursor.getCount() + " emails to prune");

                    // While the static flag is off, SyncDataStore.updateItem in every store skips
                    // its persistent row write, so map changes stay in memory only while these
                    // notifications run.
                    SyncDataStore.updatesEnabled = false;
                    StringBuilder selection = new StringBuilder();
                    do {
                        // Create the identifier and notify the server
                        //
                        int messageId = (int) cursor.getLong(0);
                        int folderId = cursor.getInt(1);
                        int folderType = owner.getFolderSpecialId(folderId);
                        FolderIdentifier folderIdentifier = new FolderIdentifier(folderId, folderType);
                        SyncItemIdentifier identifier = new SyncItemIdentifier(messageId, folderId, -1, (short) 256, owner.account.accountId);

                        // The flag is turned back on before the final pruneItem, so map updates
                        // made during that last call are written to the persistent store again.
                        if (cursor.isLast()) {
                            SyncDataStore.updatesEnabled = true;
                        }
                        
                        listener.pruneItem(folderIdentifier, identifier, (short) 1);

                        // Create deletion selection
                        //
                        if (selection.length() > 0) {
                            selection.append(",");
                        }
                        // Builds one id list for the single delete, for example "12,15".
                        //
                        selection.append(messageId);
                    } while (cursor.moveToNext());

                    if (selection.length() != 0) {
                        // A single delete covers every collected id, matching _id against the
                        // store's emails Uri rather than the account-scoped Uri used for the
                        // query.
                        final int deleted = owner.resolver.delete(owner.getEmailsUri(),
                                "_id IN (" + selection.toString() + ")", null);
                        Z7Logger.finest("Z7ClientMailSyncDataStore", deleted + " emails removed from db");
                    } 

                    // Broadcast the intent to tell the UI clients anything about the request.
                    //
                    Intent intent = new Intent("com.valrevio.Z7.RANGE_EMAIL_REMOVED");
                    intent.putExtra("account_id", owner.account.accountId);
                    intent.putExtra("delete_timestamp", cutoffTime);
                    // The broadcast goes out under the account's source id and carries the account
                    // id and the cutoff, so receivers know which range was removed.
                    owner.syncSession.getBroadcaster().broadcast(intent, owner.account.getSourceId());
                } else {
                    Z7Logger.fine("Z7ClientMailSyncDataStore", "No items to prune");
                }
            } finally {
                cursor.close();
            }
        }
    }

    final MailSyncDataStore owner;
    final SyncService listener;
    final long cutoffTime;
}
