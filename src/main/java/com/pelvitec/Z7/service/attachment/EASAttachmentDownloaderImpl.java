/*
 * Downloads mail attachments for an account by handing start, cancel and file lookup to static
 * EASAttachmentDownloader calls, keyed by account, message id and attachment position.
 * startDownload calls the inherited initDownload first, and only after it returns true does it
 * read the inherited mSyncAttachment to choose a size and the target file.
 */
package com.pelvitec.Z7.service.attachment;

import android.os.Handler;

import com.pelvitec.Z7.service.eas.EASAttachmentDownloader;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.transfer.DownloadListener;

import java.io.File;

public class EASAttachmentDownloaderImpl extends AttachmentDownloader{

    /**
     * Contains common functionality
     * @param account
     */
    public EASAttachmentDownloaderImpl(Z7Account account) {
        super(account);
    }

    @Override
    public boolean startDownload(int emailId, int position, String customPath, Handler mainHandler,
            DownloadListener listener) {
        
        if(!initDownload(emailId, position, customPath))
            return false;
        
        // The full size is preferred, and a value of zero or less falls back to the estimated
        // size; for example, a full size of 0 with an estimate of 4096 passes 4096 on.
        int estSize = mSyncAttachment.getDataInfo().getFullSize();
        if(estSize <= 0)
            estSize = mSyncAttachment.getDataInfo().getEstSize();
        return EASAttachmentDownloader.startDownload(mAccount.getAccountId(), emailId, position,
                mSyncAttachment.getContentLocation(), estSize, getContentFile(), listener);
    }

    @Override
    public void stopDownload(int msgId, int attachmentPosition) {
        EASAttachmentDownloader.cancelDownload(mAccount.getAccountId(), msgId, attachmentPosition);
    }

    @Override
    public File getContentFile(int msgId, int position) {
        return EASAttachmentDownloader.getMailAttachmentFile(mAccount, msgId, position);
    }

    @Override
    public void deleteContentFile(Z7Account account, int emailId, int position) {
        File attachFile = EASAttachmentDownloader.getMailAttachmentFile(account, emailId, position);
        // A null file means there is nothing to remove.
        if(attachFile != null)
            attachFile.delete();
    }

}
