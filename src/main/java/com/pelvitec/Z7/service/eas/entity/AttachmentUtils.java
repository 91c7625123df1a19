/*
 * Attaches stored file content to the attachments of an outgoing EAS email message. Attachment
 * rows for a local email id are read from the attachment provider and matched to the message's
 * attachments by file name. Each match gets an input stream opened from its stored uri, a size and
 * a generated content id. A stored uri may be a file URI, a content URI or the plain name of a
 * file in the app's private storage.
 */
package com.pelvitec.Z7.service.eas.entity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.common.contract.ProviderContract;
import com.pelvitec.eas.protocol.entity.Attachment;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.codec.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class AttachmentUtils {
	private static final String[] PROJECTION = {
		"file_name",
		"uri"
	};
	
	/**
	 * Limits rows to one email and skips rows that have no stored uri, so every returned row has
	 * something to open.
	 */
	public static final String SELECTION = "email_id=? AND uri not null";

	//fills attachment content streams from the stored attachment files; an attachment file that
	//cannot be opened, or a malformed stored uri, fails with IOException
	public static void setAttachmentsContent(EmailMessage email, Context c, int z7EmailId) throws IOException {
		String [] selectionArgs = new String[]{String.valueOf(z7EmailId)};
		Cursor cursor = c.getContentResolver().query(
        		ProviderContract.Attachment.CONTENT_URI,
        		PROJECTION, SELECTION, selectionArgs, null);
        // A null cursor leaves the message attachments untouched instead of failing.
        if(cursor == null)	return;
        try{
        	String fileName;
        	String uri;
        	while(cursor.moveToNext()){
        		fileName = cursor.getString(0);
        		uri = cursor.getString(1);
        		List<Attachment> attachments = email.getAttachments();
        		// The first attachment whose file name matches takes the stream, and the break
        		// stops the same row from also being matched to a later attachment with that name.
        		for (Attachment attach : attachments) {
        			if(fileName.equals(attach.mFileName)){
        				try {
        					InputStream is = getFileInput(c, uri);
        					// The size comes from available() on the freshly opened stream, the
        					// number of bytes readable without blocking.
        					attach.setSize(is.available());
        					attach.setContentStream(is);
        					attach.genereteContentId();
        					break;
        				} catch (URISyntaxException e) {
        					throw new IOException(e);
        				}
        			}
        		}
        	}
        } finally{
        	// The cursor is closed even when opening an attachment fails; the opened streams are
        	// handed to the attachments and are not closed here.
        	cursor.close();
        }
	}
	
	@Deprecated
	private static byte[] getAttachmentBytes(Context c, String uriString) {
		// Reads the whole attachment into memory; any failure is printed and null returned, and
		// both streams are closed either way.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream fileInput = null;
		try {
				fileInput = getFileInput(c, uriString);
				IoUtils.copy(fileInput, baos);
				return baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			IoUtils.closeQuietly(baos);
			IoUtils.closeQuietly(fileInput);
		}
		
		return null;
	}
	
	private static InputStream getFileInput(Context c, String uriString)
	throws FileNotFoundException, URISyntaxException {
		if (uriString.startsWith("file://")) {
			return new FileInputStream(new File(new URI(uriString)));
		}
		if (uriString.startsWith("content://")) {
			return c.getContentResolver().openInputStream(Uri.parse(uriString));
		}
		return c.openFileInput(uriString);
	}
}
