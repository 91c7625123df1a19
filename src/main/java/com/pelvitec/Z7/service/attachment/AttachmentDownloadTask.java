package com.pelvitec.Z7.service.attachment;

import android.content.Intent;

import com.pelvitec.Z7.service.ClientConfigManager;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.connection.ConnectionContext;

import java.io.File;

/**
 * A task that provides a way to download attachment to the device based on the {@link SyncAttachment} structure.
 * 
 * Instances of this task contain the following arguments: <table>
 * <thead>
 * <tr>
 * <th>Position</th>
 * <th>Type</th>
 * <th>Data</th>
 * </tr>
 * </thead> <tbody>
 * <tr>
 * <td>1</td>
 * <td>Integer</td>
 * <td>account id</td>
 * </tr>
 * <tr>
 * <td>2</td>
 * <td>Integer</td>
 * <td>message id</td>
 * </tr>
 * <tr>
 * <td>3</td>
 * <td>Integer</td>
 * <td>attachment position</td>
 * </tr>
 * <tr>
 * <td>4</td>
 * <td>String</td>
 * <td>target path</td>
 * </tr>
 * </tbody>
 */
public class AttachmentDownloadTask {
    /**
     * Starts an attachment download from the task arguments listed above. When it starts, posts an
     * ATTACHMENT_DOWNLOAD_STARTED notification for the configured client.
     */
    public static void handleAttachmentDownload(final ConnectionContext service, final SDTask task) {
        // Unboxing throws NullPointerException if an Integer argument is absent.
        final int accountId = (Integer) task.getArgument(1);
        final int messageId = (Integer) task.getArgument(2);
        final int attachId = (Integer) task.getArgument(3);
        final String path = (String) task.getArgument(4);

        Z7Logger.fine("Z7DownloadAttachmentTask", "handleAttachmentDownload; accountId="+accountId+" msgId="+messageId+" position="+attachId+" path="+path);
        
        final int clientId = ClientConfigManager.getInstance(service.getContext()).getCallingClientId();
        // The account comes from the task, not from argument 1; accountId is only used in the log
        // and the intent.
        final Z7Account account = task.getAccount();
        // update the uri in content provider
        ClientConfigManager.runAsSelf(new AttachmentUriUpdateTask(path, service, messageId, attachId));
        
        // The account's sync helper decides which AttachmentDownloader subclass performs the
        // transfer.
        AttachmentDownloader downloader = account.getSyncHelper();
        boolean success = 
                downloader.download(messageId, attachId, path, null, new AttachmentDownloadListener(service, account, messageId, attachId));
        
        if(success) {
            // The notification carries the target file's name as its message.
            final File file = downloader.getFile(messageId, attachId);
            service.getIntentSender().send(
            	buildDownloadIntent("com.valrevio.Z7.ATTACHMENT_DOWNLOAD_STARTED", 
                accountId, messageId, file.getName(), attachId),
                clientId);
            Z7Logger.finest("Z7DownloadAttachmentTask", "Notification added with id :"+file.getName());
        }
    }

    /**
     * Packs the ids and the message into extras named account_id, attachment_id, message_id and
     * message.
     */
    static Intent buildDownloadIntent(String intent, int accountId, int messageId, String message, int attachId)
    {
    	Intent i = new Intent(intent);
        i.putExtra("account_id", accountId);
        i.putExtra("attachment_id", attachId);
        i.putExtra("message_id", messageId);
        i.putExtra("message", message);
        return i;
    }   

}
