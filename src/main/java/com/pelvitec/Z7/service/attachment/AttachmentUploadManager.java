/*
 * Tracks the outgoing attachments of a mail in the attachments content provider and starts one
 * AutoUploader per attachment row. uploadAttachments tags each pending row with the serialized
 * sync id, a position and status 2, then starts the uploads. Each running uploader stays in
 * activeUploads under its row id until its UploadTransferListener removes it and writes the next
 * status. The status values written here and by the listener are 0 through 4, and the offset
 * column holds upload progress. uploadMailBody and resetAttachmentStatus work outside this flow.
 */
package com.pelvitec.Z7.service.attachment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.Z7.service.account.DataSerializer;
import com.pelvitec.Z7.service.account.SyncDataStore;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.token.Result;
import com.pelvitec.sync.SyncAttachment;
import com.pelvitec.sync.SyncItem;
import com.pelvitec.sync.SyncMapItem;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.transfer.AutoUploader;
import com.pelvitec.transfer.ByteArrayChunkerFactory;
import com.pelvitec.transfer.StreamChunkerFactory;
import com.pelvitec.transfer.UriSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class AttachmentUploadManager {
    final ClientContext accountManager;

    /**
     * Column order is relied on by index: uploadNextAttachment reads _id at 0, size at 3,
     * file_name at 6 and uri at 8.
     */
    public static final String[] ATTACHMENT_COLUMNS = new String[] {
            "_id",
            "status",
            "offset", "size",
            "pos", "email_id",
            "file_name",
            "bb",
            "uri" };

    /**
     * Maps an Integer row id to its running AutoUploader; UploadTransferListener removes entries,
     * and rows that already have an entry are skipped.
     */
    final HashMap activeUploads = new HashMap();

    public AttachmentUploadManager(ClientContext service) {
        accountManager = service;

    }

    public void uploadAttachments(final SyncItemIdentifier syncId, final Z7Account account) {

        final String[] selectionArgs = new String[] { String.valueOf(syncId.getNativeId()) };

        final ContentResolver cr = accountManager.getContext().getContentResolver();
        // Selects rows of this mail that have a uri and whose status is 0, 2 or 3, since the
        // listener writes 1 on start and 4 on finish.
        final Cursor cur = cr.query(
                Attachments.attachmentsUri,
                ATTACHMENT_COLUMNS,
                "email_id=? AND status<4 AND status<>1 AND uri not null",
                        selectionArgs,
                        null);

        if (cur != null) {
            try {
                Z7Logger.fine("ANUploadManager", "uploadAttachments, mailId=" + syncId.getNativeId() +
                        " count=" + cur.getCount() + "; account: " + account);
                if (cur.moveToFirst()) {
                    int pos = 0;
                    // One ContentValues is reused for every row: bb and status stay fixed while
                    // pos is overwritten on each pass, so three rows get pos 0, 1 and 2 in cursor
                    // order.
                    final ContentValues values = new ContentValues();
                    byte[] syncIdData = DataSerializer.serialize(syncId);
                    values.put("bb", syncIdData);
                    values.put("status", Integer.valueOf(2));
                    
                    while (!cur.isAfterLast()) {
                        values.put("pos", Integer.valueOf(pos++));
                        // Rows already uploading keep their stored values; uploadNextAttachment is
                        // still called for them and returns at once.
                        if (!activeUploads.containsKey(Integer.valueOf(cur.getInt(0)))) {
                            int updated = cr.update(Attachments.attachmentsUri, values,
                                    "_id=" + cur.getInt(0), null);
                            Z7Logger.finest("ANUploadManager", "updated SyncItem for attachment at " + updated);
                        }
                        
                        uploadNextAttachment(account, syncId, cur);
                        cur.moveToNext();
                    }
                }
            } catch (final Exception e) {
                // A failure stops the loop for the remaining rows; the finally block still closes
                // the cursor.
                Z7Logger.severe("ANUploadManager", "uploadAttachments", e);
            } finally {
                cur.close();
            }

        }
    }

    public Result uploadMailBody(final byte[] content,
            final SyncItemIdentifier syncId, final Z7Account account) {
        Result result;

        try {
            Z7Logger.info("ANUploadManager", "Uploading mail body, total size:" + content.length);
                      
            // This waits only for the start: Result.OK means the uploader started, not that the
            // body arrived. A null content throws inside the try and yields FAILED.
            final AutoUploader autoUploader = new AutoUploader(
                    content.length, account, syncId, content, ByteArrayChunkerFactory.instance(), null);
            autoUploader.setInfo(Integer.valueOf(1));
            autoUploader.start();

            result = Result.OK;
        } catch (final Exception e) {
            result = Result.FAILED;
            Z7Logger.severe("ANUploadManager", "uploadMailBody", e);
        }

        return result;

    }

    /**
     * Puts every attachment row of the mail back to status 0 and clears offset and bb, so the next
     * uploadAttachments picks the rows up and tags them again.
     */
    public void resetAttachmentStatus(final SyncItemIdentifier syncId) {
        Z7Logger.fine("ANUploadManager", "Reset attachments status for mail id="+syncId.getIntId());
        
        final ContentValues values = new ContentValues();
        values.put("status", Integer.valueOf(0));
        values.putNull("offset");
        values.putNull("bb");

        accountManager.getContext().getContentResolver().update(Attachments.attachmentsUri,
                values, "email_id=" + syncId.getNativeId(), null);
    }

    private void uploadNextAttachment(final Z7Account account,
            final SyncItemIdentifier syncItem, final Cursor cur) {

        final int recordId = cur.getInt(0);
        Z7Logger.fine("ANUploadManager", "nextUpload()");
        // The int key is boxed to Integer here, matching the Integer keys put into the map.
        final AutoUploader rtSender = (AutoUploader) activeUploads.get(recordId);
        if (rtSender != null) {
            return; // this uploader is already running, do nothing...
        }

        final String attachmentFileName = cur.getString(6);
        final String attachmentUri = cur.getString(8);

        Z7Logger.info("ANUploadManager", "nextUpload " + attachmentFileName);
        if ((attachmentUri != null) && (syncItem != null) && (account != null)) {
            // look up the attachments stored for the mail
            SyncDataStore smds = account.getServices().getDataStore(syncItem.getContentType());
            
            // Without a map item there is no folder to resolve, so the row keeps its current
            // status and nothing starts.
            SyncMapItem mapItem = smds.findMapItem(syncItem);
            if (mapItem == null) {
            	Z7Logger.severe("ANUploadManager", "nextUpload - no map item found for syncId:" + syncItem);
            	return;
            }        
            
            SyncItem[] transactedSyncItem = new SyncItem[1];
			// getItemEntry and getItemData fill these single-element arrays as out-parameters; the
			// sync map resolves special folders (the outbox) as well as synced ones.
			account.getDataStore(syncItem.getContentType()).getSyncMap().getItemEntry(mapItem.getFolderId(), transactedSyncItem);
			
			
			SyncItemData[] emailDataArr = new SyncItemData [1];
			smds.getItemData( transactedSyncItem[0],mapItem.getNativeId(), emailDataArr);                      
           
			ArrayList attachments = null;
            
            
            if(emailDataArr[0] != null)
            	attachments = emailDataArr[0].getAttachments();

            // A mail with no attachment data leaves the row untouched.
            if (attachments == null || attachments.isEmpty()) {
                return;
            }

            // Only the first attachment whose file name equals the row's file_name is uploaded;
            // with no match nothing starts and the row keeps its status.
            for (Iterator iterator = attachments.iterator(); iterator.hasNext();) {
                SyncAttachment attachment = (SyncAttachment) iterator.next();
                // match the attachment by file name
                if (attachment.getFileName().equals(attachmentFileName)) {
                    final int size = cur.getInt(3);
                    try {
                        Z7Logger.info("ANUploadManager", "Uploading attachment: " + attachment +
                                " filename:" + attachment.getFileName() + " size:" + size);
                        UriSource uriSource = new UriSource(accountManager.getContext(), attachmentUri);
                        final AutoUploader uploader = new AutoUploader(
                                attachment, account, syncItem, uriSource, StreamChunkerFactory.getInstance(), null);
                        uploader.setCallback(new UploadTransferListener(this, recordId));
                        // Status 3 and the map entry are set before start(), so a listener
                        // callback fired during start finds the entry to remove.
                        updateStatus(3, recordId);
                        activeUploads.put(Integer.valueOf(recordId), uploader);
                        uploader.start();
                    } catch (final Exception e) {
                        Z7Logger.severe("ANUploadManager", "nextUpload", e);
                        // Removing the entry and going back to status 2 keeps the row selectable
                        // by the next uploadAttachments call.
                        activeUploads.remove(Integer.valueOf(recordId));
                        updateStatus(2, recordId);
                    }
                    break;
                }
            }
        }
    }

    

    /**
     * Passes -1 so the offset column is left as it is.
     */
    void updateStatus(final int aStatus, final int rowId) {
        updateStatusWithOffset(aStatus, rowId, -1);
    }

    void updateStatusWithOffset(final int aStatus, final int rowId, final int offset) {
        Z7Logger.fine("ANUploadManager", "setStatus: " + aStatus +
                "; offset: " + offset + "; recordId: " + rowId);
        ContentValues values = new ContentValues();
        values.put("status", Integer.valueOf(aStatus));

        // -1 is the marker for no offset, so an offset of -1 can never be stored through this
        // method.
        if (offset != -1) {
            values.put("offset", Integer.valueOf(offset));
        }

        accountManager.getContext().getContentResolver().update(Attachments.attachmentsUri, values,
                "_id=" + rowId, null);
    }

}
