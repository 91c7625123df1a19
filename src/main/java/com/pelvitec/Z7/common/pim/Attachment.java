/*
 * Snapshot of one email attachment row, copied by index from a cursor built with PROJECTION, plus
 * a check of whether its downloaded file is present and complete. After construction only status
 * can change.
 */
package com.pelvitec.Z7.common.pim;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class Attachment {
	/**
	 * Columns are read by position, so their order matters; file_name appears at both index 1 and
	 * index 6, and the constructor reads index 6.
	 */
	static final String [] PROJECTION = 
		new String[] {"_id", "file_name", "size", "est_size", "uri",
					  "mime_type", "file_name", "pos", "content_id", "status", "display_name"};

	private long attachmentId;
	private long size;
	private long estimatedSize;

	private String uri;
	private String mimeType;
	private String fileName;
	private String displayName;
	private int status;
	
	private int position;
	private String contentId;

	public Attachment(Cursor c) {
		attachmentId = c.getInt(0);
		size = c.getLong(2);
		estimatedSize = c.getLong(3);
		uri = c.getString(4);
		mimeType = c.getString(5);
		fileName = c.getString(6);
		status = c.getInt(9);
		String name = c.getString(10);
		// A null or empty display_name falls back to the file name.
		displayName = TextUtils.isEmpty(name) ? fileName : name;
		position = c.getInt(7);
		contentId = c.getString(8);
	}

	public long getAttachmentId() {
		return attachmentId;
	}

	// The names the email viewer calls these by.
	public long getId() {
		return getAttachmentId();
	}

	public int getHandle() {
		return getPosition();
	}

	public String getLocalName() {
		return getFileName();
	}

	public String getUri() {
		return uri;
	}

	public long getSize() {
		return size;
	}
	
	public long getEstimatedSize() {
		return estimatedSize;
	}

	public String getMimeType() {
		return mimeType;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public int getPosition() {
		return position;
	}

	public String getContentId() {
		return contentId;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getStatus() {
		return status;
	}

	public boolean isFileValid() {
		// Only status values 1 through 5 count; any other status, such as 0, makes the file
		// invalid whatever is on disk.
		boolean isValidStatus = (status == 5 ||
								 status == 4 ||
								 status == 1 ||
								 status == 3 ||
								 status == 2);
		return isValidStatus && isFileComplete(uri, estimatedSize);
	}
	
	public static boolean isFileComplete(String uri, long estimatedSize) {
		boolean result = false;
		if (!TextUtils.isEmpty(uri)) {
			String path = Uri.parse(uri).getPath();
			File f = new File(path);		
			// An empty uri or a negative estimate gives false; otherwise the readable file's
			// length must equal the estimate exactly, so with 2048 a 2048-byte file passes and a
			// 2047-byte one fails.
			result = estimatedSize >= 0 && f.exists() && f.canRead() && f.length() == estimatedSize;
		}
		return result;
	}
}
