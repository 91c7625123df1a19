package com.pelvitec.Z7.service.attachment;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.pelvitec.Z7.service.account.MailSyncDataStore;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.sync.SyncAttachment;
import com.pelvitec.mail.data.EmailData;
import com.pelvitec.transfer.DownloadListener;

import java.io.File;
import java.util.List;

/**
 * Base class for attachment downloads. prepare resolves the mail, the attachment and the target
 * file that subclasses use to start the transfer.
 */
public abstract class AttachmentDownloader {

    /** the connection context associated with the attachments to download **/
    protected Z7Account context;

    /** the file that will contain the data of the download attachment **/
    private File file;

    /** the attachment to download **/
    protected SyncAttachment attachment;

    /** the mail where the attachment is attached is stored in this variable **/
    protected EmailData mail;

    /**
     * download the file corresponding to an attachment
     * 
     * @param mailId
     *            the id of the mail that has the attachment
     * @param position
     *            the attachment's position number
     * @param handler
     *            a handler that should be use to execute the {@link DownloadListener} operations
     * @param listener
     *            a callback handler
     * @return true if the download was started correctly, false otherwise
     */
    public abstract boolean download(int mailId, int position, String path, Handler handler, DownloadListener listener);

    /**
     * cancel the attachment download
     */
    public abstract void cancel(int mailId, int position);

    /**
     * return the attached file resulted from the download
     * 
     * @param mailId
     *            the id of the mail that has the attachment
     * @param position
     *            the attachment's position number
     * @return a {@link File}instance that corresponds to the attachment
     */
    public abstract File getFile(int mailId, int position);

    public abstract void deleteFile(Z7Account context, int mailId, int position);

    /**
     * Constructs an instance on context.
     * 
     * @param context
     */
	public AttachmentDownloader(Z7Account context) {
		this.context = context;
	}

    /**
     * returns the target file where all attachment data will be stored
     * 
     * @return the file where the attachment data will be stored
     */
    protected final File getTargetFile() {
        return file;
    }

    /**
     * Subclasses need to call this method before starting the download. It finds and stores in the instance all data
     * structures that will be needed to perform the download of the attachment data.
     * 
     * @param mailId
     *            the mail Id
     * @param attachmentPosition
     *            the attachmentId
     * @return true if all the data structures were built, false otherwise
     */
    protected final boolean prepare(int mailId, int attachmentPosition, String path) {

        EmailData mail1 = findMail(mailId, attachmentPosition);
        // mail is assigned even when null, so a failed prepare clears the previous mail.
        mail = mail1;

        boolean success = false;

        if (mail1 == null) {
            success = false;
        } else {
            // On an early failure, attachment and the target file may still hold values from an
            // earlier call.
            attachment = createAttachment(attachmentPosition, mail1);

            if (attachment == null) {
                success = false;
            } else {
                file = resolveFile(attachment.getFileName(), path);

                // resolveFile returns null when external storage is not mounted or no usable file
                // name results.
                if (file != null) {
                    success = true;
                }
            }
        }

        return success;
    }

    private SyncAttachment createAttachment(final int position, final EmailData emailData) {
        // findMail has already checked that position is within the attachment list.
        FeedEntry fe = (FeedEntry) emailData.getAttachments().get(position);
        return new SyncAttachment(fe);
    }

    /**
     * Lookup the mail corresponding to a mailId
     */
    private EmailData findMail(final int mailId, final int attachmentPosition) {
        EmailData mail1;
        // The store for type 256 is cast to MailSyncDataStore; any other store type would throw
        // ClassCastException.
        mail1 = ((MailSyncDataStore) context.getServices().getDataStore((short) 256)).getMail(mailId);

        if (mail1 == null) {
            Z7Logger.warning("AttachmentDonloader", "Can't download mail attachment because mail is null");

            mail1 = null;
        } else if (!mail1.hasAttachments() || mail1.getAttachments().size() <= attachmentPosition) {
            Z7Logger.severe("AttachmentDonloader", "attachment position wrong or missing ");
            mail1 = null;
        }
        return mail1;
    }

    private File resolveFile(final String filename, final String path) {
        File file1 = null;
        
        // Downloads go only to mounted external storage, even when an explicit path is given.
        if (!(Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED)) {
        	Z7Logger.severe("AttachmentDonloader", "Media state wrong : "+Environment.getExternalStorageState());
            return null;
        }
        
        String filepath; 
        String filename1;
        // With no path, the file goes to the root of external storage under the attachment's base
        // name.
        if (path == null)
        {
        	filepath = Environment.getExternalStorageDirectory().toString();
        	filename1 = baseName(filename);
        }
        else if (path.startsWith("file://"))
        {
        	Uri uri = Uri.parse(path);
        	StringBuilder sb = new StringBuilder();
        	sb.append(File.separator);
        	List<String> segms = uri.getPathSegments();
        	int i = 0;
        	for (int m = segms.size() - 1; i < m; i++)
        	{
        		sb.append(segms.get(i)).append(File.separator);
        	}

        	filepath = sb.toString();
        	filename1 = segms.get(i);
        }
        else
        {
        	// Any other path is used as the directory, and the name comes from the attachment.
        	filepath = path;
        	filename1 = baseName(filename);
        }
        if (filename1 == null) {
        	Z7Logger.severe("AttachmentDonloader", "Invalid attachment file name");
        	return null;
        }
        file1 = new File(filepath , filename1 );

        return file1;
    }

    /**
     * Strips any directory part, treating backslashes as separators, so ..\x\a.txt becomes a.txt.
     * Returns null for names that reduce to empty, . or ..
     */
    private static String baseName(final String filename) {
        if (filename == null) {
            return null;
        }
        String name = new File(filename.replace('\\', '/')).getName();
        if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
            return null;
        }
        return name;
    }

}
