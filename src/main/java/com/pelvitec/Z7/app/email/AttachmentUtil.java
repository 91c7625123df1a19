/*
 * Static helpers that open email attachments. openAttachment picks a MIME type from the file
 * extension, using the attachment's own type when the extension maps to none. It checks through
 * startViewIntent that some activity can view the file, launches the viewer through
 * viewAttachment, and clears the download notification through markDownloading. buildDetailsIntent
 * builds the intent for the attachment details screen, but only when the folder should be synced.
 */
package com.pelvitec.Z7.app.email;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.AttachmentDetailsActivity;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.notification.ClientNotificationManager;
import com.pelvitec.Z7.app.notification.NotificationType;
import com.pelvitec.Z7.common.pim.Attachment;
import com.pelvitec.Z7.common.pim.EmailData;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.File;

/**
 * Utility methods for dealing with attachments.
 *
 */
public class AttachmentUtil {

	private AttachmentUtil() {
		// Util class has only static methods
	}
	
	/**
	 * Builds the same view intent that viewAttachment sends, but only asks whether any activity
	 * resolves it. Nothing is started.
	 */
	public static boolean startViewIntent(Context context, String attachmentUri, String mimeType) {
		
		Uri uri = Uri.parse(attachmentUri);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(uri, mimeType);
		
		// Verify it resolves
		return AppUtility.canHandleIntent(context, intent);
	}

	/**
	 * Utility method for opening a downloaded/local attachment.
	 * 
	 * @param context from this context, a toast will possibly be raised.
	 * @param attachment the attachment in question
	 * @param contentType the content type of the attachment
	 */
	public static void viewAttachment(Activity context,
			final com.pelvitec.Z7.common.pim.Attachment attachment, final String contentType) {
		// The attachment URI is treated as a file path, so a missing local file is reported before
		// any intent is sent.
		Uri uri = Uri.parse(attachment.getUri());
		File file = new File(uri.getPath());
		if (!file.exists()) {
            Z7Logger.fine("AttachmentUtil", "Attempt to view "+"non-existing file: "+uri);
			// The resource string carries a "{0}" placeholder that is filled with the file name.
			String providerUnavailableMsg = context.getString(R.string.file_not_found);
			Toast.makeText(
					context, 
					providerUnavailableMsg.replace("{0}", file.getName()), 
					Toast.LENGTH_LONG)
				.show();
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(uri, contentType); 

        // contentType must be non-null, since equals is called on it. For text/x-vnote the URI is
        // also passed as EXTRA_STREAM, in addition to the intent data.
        if (contentType.equals("text/x-vnote")) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        
        // Resolution was checked in advance, but a missing viewer is still caught here and shown
        // as a toast rather than crashing the activity.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Z7Logger.info("AttachmentUtil", "Activity not found for opening attachment '" + uri + "' from file " + file + " with intent " + intent);
            Toast.makeText(
                    context, 
                    context.getString(R.string.noAttachmentViwer) + " " + file.getName(), 
                    Toast.LENGTH_LONG).show();
        }
    }

	
	/**
	 * Returns true when the caller should download the attachment instead. That happens when the
	 * attachment is not a valid local file, or when no activity can view it with the chosen type.
	 */
	public static boolean openAttachment(Activity context, final EmailData email, 
            final com.pelvitec.Z7.common.pim.Attachment attachment) {
		boolean shoudDownload = true;

		
		if (attachment.isFileValid()) {
			// If the attachment is a file then we do it this way
			String fileName = attachment.getFileName();
			// The text after the last dot is taken as the extension. For "report.pdf" this gives
			// "pdf". With no dot, lastIndexOf returns -1, so the whole file name is used.
			String tmpContentType = fileName.substring(fileName.lastIndexOf('.') + 1);
	        String extensionContentType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(tmpContentType);
	        
        	// When MimeTypeMap knows the extension, for example "pdf" giving "application/pdf",
        	// that type wins. Otherwise the MIME type stored on the attachment is used.
        	if (TextUtils.isEmpty(extensionContentType) == false) {
	        	tmpContentType = extensionContentType;
	        } else {
	        	tmpContentType = attachment.getMimeType();
	        }
        	
	        if (startViewIntent(context, attachment.getUri(), tmpContentType)) {
				viewAttachment(context, attachment, tmpContentType);
				shoudDownload = false;
	        }
	        // Runs for every valid file, whether or not a viewer was started.
	        markDownloading(context, email, attachment);
		}

		return shoudDownload;
	}

	/**
	 * Returns null when AppUtility.shouldSyncFolder declines for this account, folder and special
	 * id, so callers must check the result before starting it.
	 */
	public static Intent buildDetailsIntent(final Activity context, final EmailData email, 
	        final com.pelvitec.Z7.common.pim.Attachment attachment, final int specialId) {
    	
	    	Intent i = null;
	    	int accountId = email.getAccountId();
	    	if (AppUtility.shouldSyncFolder(context, ((ClientApplication)context.getApplication()).createImSession(context), accountId, email.getFolderId(), specialId)) {
		    	i = new Intent(context, AttachmentDetailsActivity.class);
		        // The attachment id is narrowed to int for the extra.
		        i.putExtra("attachment_id", (int)attachment.getAttachmentId());
		        i.putExtra("account_id", accountId);
		        i.putExtra("folder_special_id", specialId);
		        // REORDER_TO_FRONT brings an existing details activity forward instead of stacking
		        // a new one.
		        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	}
	    	return i;
		}

	/**
	 * Does nothing for a null email. Otherwise it removes the DOWNLOADING notification keyed by
	 * the account id and the int-cast attachment id.
	 */
	public static void markDownloading(Context context, EmailData email, Attachment attachment) {
		if (email != null) {
	    	ClientNotificationManager manager = ClientNotificationManager.getInstance(context.getApplicationContext());
	    	manager.removeNotification(email.getAccountId(), NotificationType.DOWNLOADING, (int) attachment.getAttachmentId());
		}
	}
}
