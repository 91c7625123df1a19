/*
 * Downloads mail attachments through AutoDownloader, passing it the attachment, the account, the
 * mail's sync identifier, the target file, a chunker from FileChunkerFactory, the handler and the
 * listener. startDownload runs the inherited initDownload first, and only then reads
 * mSyncAttachment and mMail. Cancelling, looking up and deleting a file go to AutoDownloader by
 * account, message id and position. Failures there are logged instead of being thrown.
 */
package com.pelvitec.Z7.service.attachment;

import android.os.Handler;

import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.persistence.Z7ClientMailSyncDataStore;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.transfer.AutoDownloader;
import com.pelvitec.transfer.DownloadListener;
import com.pelvitec.transfer.FileChunkerFactory;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.pim.Z7EmailData;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Implementation to download attachments through AutoDownloader.
 */
public class Z7AttachmentDownloaderImpl extends AttachmentDownloader {
    
    private static final String TAG = "Z7AttachmentDownloaderImpl";
    
    public Z7AttachmentDownloaderImpl (Z7Account z7Account)
    {
        super(z7Account);
    }

    @Override
    public boolean startDownload(int emailId, int position, String customPath,
            Handler mainHandler, DownloadListener listener) {
        
        // Init needed data
        if(!initDownload(emailId, position, customPath))
            return false;
        
        // The method returns true whenever this call does not throw FileNotFoundException, so the
        // caller sees a failure to create the target file as false.
        try {
            AutoDownloader.startDownloadIfNotAlreadyStarted(emailId, position,
                    mSyncAttachment, mAccount, getIdentifier(mMail), getContentFile(),
                    FileChunkerFactory.getInstance(), mainHandler, listener);
        } catch (FileNotFoundException e) {
            Z7Logger.e(TAG, "Could not create download target: " + getContentFile().getName());
            return false;
        }

        return true;
    }

    @Override
    public void stopDownload(int msgId, int attachmentPosition) {
        // Any exception from cancelling is logged and not rethrown, so stopDownload does not fail
        // for its caller.
        try {
            AutoDownloader.cancelDownloadMailAttachment(mAccount, msgId, attachmentPosition);
        } catch (Exception ex) {
            Z7Logger.w(TAG, "Error canceling download", ex);
            ex.printStackTrace();
        }
    }

    @Override
    public File getContentFile(int msgId, int position) {
        return AutoDownloader.getMailAttachmentFile(mAccount, msgId, position);
    }

    @Override
    public void deleteContentFile(Z7Account account, int emailId, int position) {
        File contentFile = AutoDownloader.getMailAttachmentFile(account, emailId, position);
        // The delete call runs only for a non-null file, and a false result is only logged.
        if((contentFile != null) && !contentFile.delete()) {
            Z7Logger.w(TAG, "Failed to delete attachment file");
        }
    }
    
    /**
     * @param mail
     * @return SyncIdentifier of the mail
     */
    private SDSyncItemIdentifier getIdentifier(Z7EmailData mail){
        // The store registered under this id is cast to Z7ClientMailSyncDataStore, and the cast
        // throws ClassCastException if it has another type.
        Z7ClientMailSyncDataStore dataStore = (Z7ClientMailSyncDataStore) mAccount.getCache().getDataStore((short) 256);
        return dataStore.getNativeId(mail);
    }
  
}
