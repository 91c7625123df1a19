/*
 * Runs a queued attachment download task. It reads the account id, message id, position and target
 * path from the task, writes the path into the matching attachment row, and starts the download
 * with the account's AttachmentDownloader. The nested AttachmentDownloadListener then keeps the
 * row's offset, size and status in step with progress, completion, failure and cancellation, and
 * dispatches a callback to the client for each event. Start, finish, failure and cancel also
 * broadcast an intent built by getAttachmentIntent. Finished files outside the app's data
 * directory go to the media scanner, and failed or cancelled downloads have their file deleted.
 */
package com.pelvitec.Z7.service.attachment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;

import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.contract.ProviderContract;
import com.pelvitec.Z7.service.ClientConfigManager;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.connection.ConnectionContext;
import com.pelvitec.transfer.DownloadListener;

import java.io.File;

public class Z7DownloadAttachmentTask {
    private static final String TAG = "Z7DownloadAttachmentTask";
    
    /**
     * Keys under which the task stores its values. The first three must hold Integer and KEY_PATH
     * must hold String, or the casts below throw ClassCastException; a missing Integer throws
     * NullPointerException on unboxing.
     */
    public static final int KEY_ACCOUNT_ID = 1;
    public static final int KEY_MESSAGE_ID = 2;
    public static final int KEY_POSITION = 3;
    public static final int KEY_PATH = 4;
    
    public static void handleAttachmentDownload(final ConnectionContext connectionContext, SDTask task) {
        final int accountId = (Integer) task.get(KEY_ACCOUNT_ID);
        final int messageId = (Integer) task.get(KEY_MESSAGE_ID);
        final int position = (Integer) task.get(KEY_POSITION);
        final String path = (String) task.get(KEY_PATH);

        Z7Logger.d(TAG, "handleAttachmentDownload; accountId=" + accountId + " msgId=" + messageId + " position=" + position + " path=" + path);

        Context context = connectionContext.getContext();
        // This client id is the target of the download-started broadcast further down.
        int clientId = ClientConfigManager.get(context).assertHasValidClientId();
        
        final Z7Account account = task.getAccount();
        
        final String usepath = path;
        
        // Update the file path in the DB
        // - Run with the service's own identity
        ClientConfigManager.runAsSelf(new Runnable() {
            @Override
            public void run() {
                // Update uri in DB
                ContentValues cv = new ContentValues();
                // The uri column is set before the download starts, so it holds the requested path
                // even when startDownload later returns false. Every row matching the message id
                // and position is updated.
                cv.put("uri", usepath);
                connectionContext.getContext().getContentResolver().update(ProviderContract.Attachment.CONTENT_URI,
                        cv, Z7DownloadAttachmentTask.ATTACHMENT_SELECTION, new String[] {
                                String.valueOf(messageId), String.valueOf(position)
                        });
            }
        });

        AttachmentDownloader attachmentDownloader = account.getAttachmentDownloader();
        
        AttachmentDownloadListener transferListener = new AttachmentDownloadListener(
                connectionContext, account, messageId, position);
        
        // No handler is passed. The path given here is the custom target handed to initDownload by
        // both downloader implementations.
        boolean downloadStarted = attachmentDownloader.startDownload(messageId, position, path,
                null, transferListener);

        // The started event is broadcast only on success. A false return still leaves the uri
        // update from above in the row.
        if (downloadStarted) {
            // The file name the downloader resolves for this message and position is sent as the
            // "message" extra.
            String name = attachmentDownloader.getContentFile(messageId, position).getName();
            connectionContext
                    .getEventBroadcaster()
                    .broadcastEvent(
                            getAttachmentIntent("com.valrevio.Z7.ATTACHMENT_DOWNLOAD_STARTED",
                                    accountId, messageId, name, position), clientId);
            Z7Logger.v(TAG, "Notification added with id :" + name);
        }
    }

    /**
     * The selection arguments must come in this order: message id, then position.
     */
    private static final String ATTACHMENT_SELECTION = "email_id=? AND pos=?";
    
    /**
     * Listener for Download progress events
     */
    private static class AttachmentDownloadListener implements DownloadListener {

        private final ConnectionContext mConnectionContext;
        private final int mEmailId;
        private final int mAttachmentPosition;
        private final Z7Account mAccount;
        /**
         * These are built once in the constructor, so every row update from this listener targets
         * the same attachment row.
         */
        private final String[] mSelectionArgs;
        /**
         * This holds the last total size seen in a progress update. It stays 0 if no progress
         * arrived before finish, failure or cancel, and those events then write a size of 0.
         */
        private int mTotalSize = 0;

        public AttachmentDownloadListener(ConnectionContext connectionContext, Z7Account account,
                int emailId, int attachmentPosition) {
            mConnectionContext = connectionContext;
            mEmailId = emailId;
            mAttachmentPosition = attachmentPosition;
            mAccount = account;
            mSelectionArgs = new String[] {
                    String.valueOf(mEmailId), String.valueOf(mAttachmentPosition)
            };
        }

        public void transferProgressUpdate(int percentageComplete, int totalSize) {
            mTotalSize = totalSize;
            // Widening to long before multiplying avoids int overflow. For example, 50 percent of
            // 100,000,000 gives 5,000,000,000, which would overflow an int, while the long result
            // is 50,000,000. The division truncates, so 33 percent of 1000 gives 330.
            int bytesSoFar = (int) (((long) percentageComplete * totalSize) / 100);
            // Each progress event writes status 7. Completion writes 5, and failure or cancel
            // write 6.
            updateDB(bytesSoFar, totalSize, 7);

            Bundle callbackParams = new Bundle();
            callbackParams.putInt("downloadProgress", bytesSoFar);
            callbackParams.putInt("messageId", mEmailId);
            callbackParams.putInt("position", mAttachmentPosition);

            Z7ServiceCallback callback = new Z7ServiceCallback(
                    CallbackType.SystemCallbackType.Z7_CALLBACK_ATTACHMENT_DOWNLOAD_PROGRESS.getEventId(), callbackParams);

            mConnectionContext.getCallbackHandler().dispatchCallback(callback,
                    mConnectionContext.getClientId());
        }

        public void transferFinished() {
            // The parent of getFilesDir is the app's data directory. Only files under it get their
            // uri rewritten; all other files are passed to the media scanner.
            String filesPath = mConnectionContext.getContext().getFilesDir().getParent();
            String attachmentPath = mAccount.getAttachmentDownloader()
                    .getContentFile(mEmailId, mAttachmentPosition).getAbsolutePath();
            if (attachmentPath.startsWith(filesPath)) {
                ContentValues cv = new ContentValues();
                cv.put("uri", Uri.parse(attachmentPath).buildUpon().scheme("content")
                        .authority(Z7_FILE_PROVIDER_AUTHORITY).build().toString());
                mConnectionContext.getContext().getContentResolver()
                                .update(ProviderContract.Attachment.CONTENT_URI, cv, 
                                        ATTACHMENT_SELECTION, mSelectionArgs);
            } else {
                // The object is created only for its side effect: its constructor connects, and
                // the scan starts once the connection comes up.
                new MediaScannerNotifier(mConnectionContext.getContext(), attachmentPath);
            }

            // Report
            mAccount.getReportFactory().createEmailReport()
                    .reportAttachmentDownloaded(TransferResult.OK,
                            mAccount.getAttachmentDownloader().getContentFile(mEmailId, mAttachmentPosition));

            // Update DB
            updateDB(mTotalSize, mTotalSize, 5);

            // The finish callback carries only the message id and position, with no progress
            // value.
            Bundle callbackParams = new Bundle();
            callbackParams.putInt("messageId", mEmailId);
            callbackParams.putInt("position", mAttachmentPosition);

            mConnectionContext
                    .getEventBroadcaster()
                    .broadcastEvent(
                            getAttachmentIntent(
                                    "com.valrevio.Z7.ATTACHMENT_DOWNLOAD_COMPLETED", mAccount.getAccountId(), mEmailId,
                                    mAccount.getAttachmentDownloader().getContentFile(mEmailId, mAttachmentPosition).getName(),
                                    mAttachmentPosition), mConnectionContext.getClientId());

            Z7ServiceCallback callback = new Z7ServiceCallback(
                    CallbackType.SystemCallbackType.Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FINISHED.getEventId(), callbackParams);

            mConnectionContext.getCallbackHandler().dispatchCallback(callback,
                    mConnectionContext.getClientId());
        }

        public void transferFailed() {

            // Update DB
            updateDB(0, mTotalSize, 6);

            // The file is looked up once so that the report and the broadcast both name the file
            // that is deleted at the end of this method.
            File attachmentFile = mAccount.getAttachmentDownloader().getContentFile(mEmailId, mAttachmentPosition);
            // Report
            mAccount.getReportFactory().createEmailReport()
                    .reportAttachmentDownloaded(TransferResult.FAIL, attachmentFile);

            Bundle callbackParams = new Bundle();
            callbackParams.putInt("messageId", mEmailId);
            callbackParams.putInt("position", mAttachmentPosition);

            mConnectionContext
                    .getEventBroadcaster()
                    .broadcastEvent(
                            getAttachmentIntent(
                                    "com.valrevio.Z7.ATTACHMENT_DOWNLOAD_FAILED", mAccount.getAccountId(), mEmailId,
                                    attachmentFile.getName(), mAttachmentPosition), mConnectionContext.getClientId());

            // The callback goes out before the file is deleted, so a receiver of the failed event
            // may still see the partial file briefly.
            Z7ServiceCallback callback = new Z7ServiceCallback(
                    CallbackType.SystemCallbackType.Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FAILED.getEventId(), callbackParams);

            mConnectionContext.getCallbackHandler().dispatchCallback(callback,
                    mConnectionContext.getClientId());
            
            
            // Remove the file
            mAccount.getAttachmentDownloader().deleteContentFile(mAccount, mEmailId, mAttachmentPosition);
        }

        /**
         * Cancel writes the same status and zero offset as failure, but files no download report.
         */
        public void transferCanceled() {
            // Update DB
            updateDB(0, mTotalSize, 6);

            Bundle callbackParams = new Bundle();
            callbackParams.putInt("messageId", mEmailId);
            callbackParams.putInt("position", mAttachmentPosition);

            mConnectionContext
                    .getEventBroadcaster()
                    .broadcastEvent(
                            getAttachmentIntent(
                                    "com.valrevio.Z7.ATTACHMENT_DOWNLOAD_CANCELED", mAccount.getAccountId(), mEmailId,
                                    mAccount.getAttachmentDownloader().getContentFile(mEmailId, mAttachmentPosition).getName(),
                                    mAttachmentPosition), mConnectionContext.getClientId());

            // As in transferFailed, the file name is read and the callback sent before the file is
            // deleted below.
            Z7ServiceCallback callback = new Z7ServiceCallback(
                    CallbackType.SystemCallbackType.Z7_CALLBACK_ATTACHMENT_DOWNLOAD_CANCELLED.getEventId(), callbackParams);

            mConnectionContext.getCallbackHandler().dispatchCallback(callback,
                    mConnectionContext.getClientId());
            
            // Remove the file
            mAccount.getAttachmentDownloader().deleteContentFile(mAccount, mEmailId, mAttachmentPosition);
        }

        /**
         * @param offset
         * @param size
         * @param status
         */
        private void updateDB(int offset, int size, int status) {
            // Update DB
            ContentValues cv = new ContentValues();
            // Offset, size and status are written to every attachment row matching this message id
            // and position.
            cv.put("offset", offset);
            cv.put("size", size);
            cv.put("status", status);
            // The updated row count is only logged, so a missing row makes the update a silent
            // no-op.
            int rowCount = mConnectionContext.getContext().getContentResolver()
                    .update(ProviderContract.Attachment.CONTENT_URI, cv, 
                            ATTACHMENT_SELECTION, mSelectionArgs);
            Z7Logger.v(
                    TAG,
                    "Updated offset for " + rowCount + " records in Attachments (msgId=" + mEmailId + " pos="
                            + mAttachmentPosition + " offset=" + offset +
                            " size=" + size + ")");
        }

    }

    /**
     * MediaScannerConnectionClient implementation
     */
    private static class MediaScannerNotifier
            implements
                MediaScannerConnection.MediaScannerConnectionClient {
        private static final String TAG = "MediaScannerConnectionClient";
        private final String mFilePath;
        private final MediaScannerConnection mConnection;

        public MediaScannerNotifier(Context context, String filePath) {
            mFilePath = filePath;
            // MediaScannerConnection connects asynchronously. scanFile runs later, in
            // onMediaScannerConnected, which is why the path is kept in a field.
            mConnection = new MediaScannerConnection(context, this);
            mConnection.connect();
        }

        public void onMediaScannerConnected() {
            // A null path skips the scan.
            if (mFilePath != null) {
                Z7Logger.v(TAG, "MediaScanner connected, starting to scan " + mFilePath);
                // MIME-type is undefined => the MediaScanner guesses the type by the file extension
                mConnection.scanFile(mFilePath, null);
            }
        }

        /**
         * The connection is closed after the single requested scan completes.
         */
        public void onScanCompleted(String path, Uri uri) {
            Z7Logger.v(TAG, "MediaScanner completed : " + path + " : " + uri);
            mConnection.disconnect();
        }
    }
    
    /**
     * This authority replaces the scheme's host when transferFinished rewrites a private file path
     * into a content uri.
     */
    private static final String Z7_FILE_PROVIDER_AUTHORITY = "com.valrevio.Z7.provider.file";
    
    /**
     * The attachment position is sent under the "attachment_id" extra, and the file name under
     * "message".
     */
    private static Intent getAttachmentIntent(String action, final int accountId, final int msgId, final String fileName,
            final int attachmentId) {
        Intent i = new Intent(action);
        i.putExtra("account_id", accountId);
        i.putExtra("attachment_id", attachmentId);
        i.putExtra("message_id", msgId);
        i.putExtra("message", fileName);
        return i;
    }

}
