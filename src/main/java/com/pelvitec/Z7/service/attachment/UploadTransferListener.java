/*
 * Reacts to the events of one attachment upload for AttachmentUploadManager, keyed by the
 * attachment row id. Start, failure and finish each remove the row's uploader from activeUploads
 * and write a status: 1, 0 and 4 in turn. Progress writes status 3 with the byte offset. On
 * failure the listener also rebuilds the sync identifier stored in the row's bb column and reports
 * the mail's failure to its data store.
 */
package com.pelvitec.Z7.service.attachment;

import android.database.Cursor;

import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.Z7.service.account.DataSerializer;
import com.pelvitec.Z7.service.account.SyncDataStore;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.token.Result;
import com.pelvitec.sync.SyncItem;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncMapItem;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.transfer.DownloadListener;

class UploadTransferListener implements DownloadListener {
		final AttachmentUploadManager owner;
        private final int recordId;

        public UploadTransferListener(AttachmentUploadManager service, int recordId) {
            owner = service;
        	this.recordId = recordId;
        }

        @Override
        public void onStart() {
            Z7Logger.fine("ANUploadManager", "transfer canceled for recordId: " + recordId);
            // Removing the entry at start lets a later uploadNextAttachment start this row again,
            // but status 1 keeps the row out of the uploadAttachments query.
            owner.activeUploads.remove(Integer.valueOf(recordId));

            owner.updateStatus(1, recordId);
        }

        @Override
        public void onFailed() {
            Z7Logger.fine("ANUploadManager", "transfer failed for recordId: " + recordId);
            owner.activeUploads.remove(Integer.valueOf(recordId));

            // Status 0 keeps the row eligible for the next uploadAttachments pass.
            owner.updateStatus(0, recordId);

            Cursor cur = null;
            final String whereClause = "_id=" + recordId;
            try {
            	final String[] projection = new String[]{"bb"};
                cur = owner.accountManager.getContext().getContentResolver().query(
                		Attachments.attachmentsUri, projection, whereClause, null, null);

                if (cur != null) {
                    if (cur.moveToFirst()) {
                        // bb holds the SyncItemIdentifier serialized by uploadAttachments, and its
                        // account id selects the account.
                        SyncItemIdentifier mailId = (SyncItemIdentifier) DataSerializer.deserialize(cur.getBlob(0));
                        Z7Account account = owner.accountManager.getAccountList().getItemById(mailId.getAccountId());
                        SyncDataStore smds = account.getServices().getDataStore(mailId.getContentType());

                        SyncMapItem mId = smds.findMapItem(mailId);
                        // The sync map resolves special folders (the outbox) as well as synced ones.
                        SyncItem[] folderId = new SyncItem[1];
                        account.getDataStore(mailId.getContentType()).getSyncMap().getItemEntry(mId.getFolderId(), folderId);
                        // SyncItem2 is built from the map item's folder, item id, counters and
                        // data type, and handleFailure receives it with the resolved folder entry
                        // and Result.FAILED.
                        SyncItem2 sId2 = new SyncItem2(mId.getFolderId(), mId.getItemId(),
                                mId.getLocalCounter(), mId.getRemoteCounter(),
                                mId.getDataType());
                        smds.handleFailure(folderId[0], mailId, sId2, Result.FAILED);
                    }
                }
            } catch (final Exception e) {
                // Any error in this lookup is logged at the finest level only, and the status 0
                // already written stays.
                Z7Logger.finest("ANUploadManager", "error", e);
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }

        @Override
        public void onFinished() {
            Z7Logger.fine("ANUploadManager", "transfer finished for recordId: " + recordId);
            owner.activeUploads.remove(Integer.valueOf(recordId));

            // Status 4 drops the row from the uploadAttachments query, so the row is not uploaded
            // again.
            owner.updateStatus(4, recordId);
        }

        @Override
        public void onProgress(final int progress, final int size) {
            // progress becomes the offset column; a progress of -1 would update only the status.
            owner.updateStatusWithOffset(
                    3, recordId, progress);
        }
    }
