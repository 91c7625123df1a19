/*
 * Implements AttachmentDownloader on AutoDownloader with file chunking. download prepares the
 * target through prepare, then starts a transfer that identifies the mail by its sync identifier.
 * cancel, getFile and deleteFile address the transfer by mail id and position.
 */
package com.pelvitec.Z7.service.attachment;

import android.os.Handler;

import com.pelvitec.Z7.service.account.MailSyncDataStore;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.mail.data.EmailData;
import com.pelvitec.transfer.AutoDownloader;
import com.pelvitec.transfer.DownloadListener;
import com.pelvitec.transfer.FileChunkerFactory;

import java.io.File;
import java.io.FileNotFoundException;

public class GenericAttachmentDownloader extends AttachmentDownloader {

    public GenericAttachmentDownloader(Z7Account context) {
        super(context);
    }

    @Override
    public boolean download(final int mailId, final int position, String path,
            final Handler handler, final DownloadListener callback) {
        boolean success = false;
        if (prepare(mailId, position, path)) {
            try {

                // The handler and callback are passed through unchanged; AttachmentDownloadTask
                // passes a null handler.
                AutoDownloader.start(mailId, position, attachment, context,
                                         findMailId(mail), getTargetFile(),
                                         FileChunkerFactory.getInstance(), handler, callback);

                // true means the transfer started; completion is reported later through the
                // listener.
                success = true;
            } catch (FileNotFoundException e) {
                // A target file that cannot be created makes download return false, so
                // AttachmentDownloadTask sends no started intent.
                Z7Logger.severe(
                        "Z7AttachmentDownloaderImpl",
                        "Could not create download target: " + getTargetFile().getName());
            }
        }
        return success;
    }

    @Override
    public void cancel(int mailId, int position) {
        try {
           // Errors are logged and printed but not rethrown, so a cancel never fails the caller.
           AutoDownloader.cancelDownload(context, mailId, position);
        } catch  (final Exception e) {
            Z7Logger.warning("Z7AttachmentDownloaderImpl", "Error canceling download", e);
            e.printStackTrace();
        }

    }

    @Override
    public File getFile(int mailId, int position) {
        return AutoDownloader.getDownloadFile(context, mailId, position);
    }

    @Override
    public void deleteFile(Z7Account context, int mailId, int position) {
        // The context parameter hides the field here, so the lookup uses the account passed in.
        File f = AutoDownloader.getDownloadFile(context, mailId, position);
        if(f != null && !f.delete()) {
            Z7Logger.warning("Z7AttachmentDownloaderImpl", "Failed to delete attachment file");
        }
    }

    /**
     * Looks up the sync identifier of the given mail.
     */
    private SyncItemIdentifier findMailId(EmailData emailData)
    {
        // Data store 256 is cast to MailSyncDataStore, as in AttachmentDownloader.findMail.
        MailSyncDataStore sds = (MailSyncDataStore) context .getServices().getDataStore((short) 256);
        return sds.toItemIdentifier(emailData);
    }

}
