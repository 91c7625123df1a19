/*
 * Implements AttachmentDownloader by delegating to the AttachmentDownloader in
 * com.pelvitec.mail.service.eas, which keys each download by account id, mail id and position.
 */
package com.pelvitec.Z7.service.attachment;

import android.os.Handler;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.transfer.DownloadListener;

import java.io.File;

/**
 * Downloads attachments through AttachmentDownloader, keyed by account id, mail id and attachment
 * position.
 */
public class EasAttachmentDownloader extends AttachmentDownloader {

    public EasAttachmentDownloader(Z7Account context) {
        super(context);
    }


    @Override
    public boolean download(final int mailId, final int position, String path, final Handler handler,
            final DownloadListener callback) {
        boolean success = false;
        // prepare resolves the mail, the attachment entry and the target file; if any of them is
        // missing, false is returned and nothing starts.
        if (prepare(mailId, position, path)) {
            int size = attachment.getDataInfo().getFullSize();
            // if no exact attachment size is supplied, the maximum size is used
            if (size <= 0) {
                // For example, a full size of 0 with an estimate of 2048 sends 2048.
                size = attachment.getDataInfo().getEstimatedSize();
            }
            success = com.pelvitec.mail.service.eas.AttachmentDownloader.startDownload (
                    context.getAccountId (), mailId, position, attachment.getEncoding(), 
                    size, getTargetFile (), callback);
        }
        return success;
    }

    @Override
    public void cancel(int mailId, int position) {
        com.pelvitec.mail.service.eas.AttachmentDownloader.cancelDownload (
                context.getAccountId (), mailId, position);
    }


    @Override
    public File getFile(int mailId, int position) {
        return com.pelvitec.mail.service.eas.AttachmentDownloader.getAttachmentFile (context, mailId, position);
    }


    @Override
    public void deleteFile(Z7Account source, int mailId, int position) {
        // Uses the account passed in rather than the field; a null file is skipped and the result
        // of delete is not checked.
        File f = com.pelvitec.mail.service.eas.AttachmentDownloader.getAttachmentFile (source, mailId, position);
        if(f != null) f.delete();
    }
}
