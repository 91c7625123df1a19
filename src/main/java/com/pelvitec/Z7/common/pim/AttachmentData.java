package com.pelvitec.Z7.common.pim;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Holds one row of the attachment table. The constructor reads columns by position, so the cursor
 * must be built with PROJECTION in its listed order.
 */
public class AttachmentData {

	private long m_id;
	private String m_uri;
	private String m_mimeType;
	private long m_size;
	private long m_estimatedSize;
	private String m_fileName;
	private String m_displayName;
	private int m_position;
	private String m_contentId;
	private int m_status;

	static final String[] PROJECTION = {
		"_id",
		"file_name",
		"size",
		"est_size",
		"uri",
		"mime_type",
		"file_name",
		"pos",
		"content_id",
		"status",
		"display_name"
	};
	
	/**
	 * Expects the cursor to sit on a valid row. The file name is read from index 6; index 1 holds
	 * the same column and is not read.
	 */
	public AttachmentData(Cursor cursor) {
		m_id = cursor.getInt(0);
		m_size = cursor.getLong(2);
		m_estimatedSize = cursor.getLong(3);		
		m_uri = cursor.getString(4);
		m_mimeType = cursor.getString(5);
		m_fileName = cursor.getString(6);
		m_status = cursor.getInt(9);

		String dispName = cursor.getString(10);
		// An empty or null display_name falls back to the file name, so the display name is null
		// only when both are.
		m_displayName = (TextUtils.isEmpty(dispName)) ? m_fileName : dispName;

		m_position = cursor.getInt(7);
		m_contentId = cursor.getString(8);
	}
	
	//- Property Getters ----------------------------------------------------------------------------------------------	

	public long	getId() {
		return m_id;
	}

	/**
	 * Content Uri for the attachment.
	 * <br>Use ContentResolver to get an InputStream for this url.
	 * <br> i.e.
	 * <blockquote>
	 * AttachmentData data = .. get from somewhere
	 * String uriString = data.getContentUri();
	 * Uri attachmentUri = Uri.parse( uriString );
	 * ContentResolver cr = getContentResolver();
	 * InputStream is = cr.openInputStream( attachmentUri );
	 * </blockquote>
	 * @return String Uri of the attachment 
	 */
	public String getContentUri() {
		return m_uri;
	}
	
	/**
	 * Display size of the attachment.
	 * @return long size in bytes
	 */
	public long getSize() {
		return m_size;
	}
	
	
	/**
	 * Estimated size of the attachment. This is the real size of the attachment, before decoding, as stated in the orignal message.<br>
	 * If the attachment is totally downloaded, 'estimatedSize' correspond to the physical 'size' of the attachment.<br>
	 * If not, this value is bigger than the 'size' attribute.
	 * @return The estimated size of the attachment (in bytes).
	 */
	public long getEstimatedSize() {
		return m_estimatedSize;
	}
	
	/**
	 * MIME type of the attachment
	 * @return String mime type
	 */
	public String getMimeType() {
		return m_mimeType;
	}
	
	/**
	 * File name of the attachment
	 * @return String file name
	 */
	public String getFileName() {
		return m_fileName;
	} 

	/**
	 * Display name of the attachment
	 * @return String display name
	 */
	public String getDisplayName() {
		return m_displayName;
	} 
	
	/**
	 * Position of the attachment within the list of attachments
	 * @return int Position
	 */
	public int getPosition() {
		return m_position;
	}
	
	/**
	 * Content Identifier of the attachment
	 * @return String Content Id
	 */
	public String getContentId() {
		return m_contentId;
	} 
	
	/**
	 * Status of the attachment.
	 * @see Z7Content.Attachment#STATUS
	 * @param status status of the attachment
	 */
	public void setStatus( int status ) {
		m_status = status;
	}	
	
	/**
	 * Status of the attachment.
	 * @return int Status of the attachment
	 * @see Z7Content.Attachment#STATUS
	 */
	public int getStatus() {
		return m_status;
	}
	
	/**
	 * Whether the attachment can be sent as part of a reply
	 * @return boolean result
	 */
	public boolean isReady() {
        // Only status codes 1 through 5 count. A matching status is still not enough: the file
        // must also exist with exactly the estimated size.
        return  (   ( m_status == 5 ) || 
                    ( m_status == 4 ) ||
                    ( m_status == 1 ) ||
                    ( m_status == 3 ) || 
                    ( m_status == 2 ) ) &&
            /* Verify that the attachment has been completely downloaded */
                isAttachmentCorrectSize( m_uri, m_estimatedSize );
    }

    /**
     * Verify that the size of the attachment is actually same as its estimated size.
     * @param attachmentUri
     * @param estimatedSize 
     * @return whether the size of the file at uri attachmentUri matches estimatedSize
     */
    public static boolean isAttachmentCorrectSize( String attachmentUri, long estimatedSize ) {

        /* Empty attachments are not allowed */
        if ( !TextUtils.isEmpty( attachmentUri ) )
        {
            // Only the path part of the URI is looked up on the local file system; the scheme and
            // authority are ignored.
            Uri uri = Uri.parse( attachmentUri );
            String path = uri.getPath();
            File file = new File( path );

            // A negative estimated size always fails. Otherwise the file must exist, be readable
            // and be exactly that many bytes long, so a partly downloaded file is rejected.
            return ( ( estimatedSize >=0 ) &&
                    file.exists() && file.canRead()
                    && ( file.length() == estimatedSize ) );
        }

        return false;
    }
}
