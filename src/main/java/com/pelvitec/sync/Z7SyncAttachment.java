/*
 * Wraps a key-value map as an attachment record. Each property is stored under a Z7Constants key
 * and read back through typed getters, so the map is the only state. Data can be held as inline
 * bytes or as a stream source. getData reads the stream into bytes, stores them under the data key
 * and clears the stream entry, so later calls return the stored bytes. isValidObject checks the
 * types of four entries and then runs the nested data info's own check.
 */
package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class Z7SyncAttachment extends IntArrayMap implements IZ7SyncAttachment {
	
	private static final Logger m_logger = Logger.getLogger("com.pelvitec.sync.Z7SyncAttachment");

    public final static int ATTACHMENT_SYNC_MODE = 0;
    public final static int ATTACHMENT_ASYNC_MODE = 1;

	public Z7SyncAttachment() {
		super();
	}

	public Z7SyncAttachment(int a_size) {
		super(a_size);
	}
	
	/**
	 * Builds the record from its parts. A negative full or estimated size means unknown and leaves
	 * that field unset in the data info; for example, fullSize -1 with estSize 2048 sets only the
	 * estimate. The data info is stored even when both sizes are negative.
	 */
	public Z7SyncAttachment(String a_filename, int a_fullSize, int a_estSize, String a_contentType) {
		this(); // call the default constructor
		this.setFilename(a_filename);
		Z7PartialSyncDataInfo dataInfo = new Z7PartialSyncDataInfo();
		if (a_fullSize >= 0) {
			dataInfo.setFullSize(a_fullSize);
		}
		if (a_estSize >= 0) {
			dataInfo.setEstSize(a_estSize);
		}
		this.setDataInfo(dataInfo);
		this.setContentType(a_contentType);
	}

    /**
     * Same as the other constructor but now also has a display name
     *
     */
    public Z7SyncAttachment(String a_filename, int a_fullSize, int a_estSize, String a_contentType, String a_displayName) {
    	this(a_filename, a_fullSize, a_estSize, a_contentType);
    	this.setDisplayName(a_displayName);
    }

	public Z7SyncAttachment(IntArrayMap a_other) {
		super(a_other);
	}

    // Interface IZ7SyncAttachment

    public String getSyncId() {
        // The content URI takes precedence as the sync id and the filename is the fallback. Null
        // comes back when neither value is stored.
        String id = getString(Z7Constants.Z7_KEY_SYNC_CONTENT_URI);
        if(id == null) {
            id = getFilename();
        }
        return id;
    }

    public void setContentUri(String a_contentUri) {
    	put(Z7Constants.Z7_KEY_SYNC_CONTENT_URI, a_contentUri);
    }
    
    public String getContentUri() {
    	return getString(Z7Constants.Z7_KEY_SYNC_CONTENT_URI);
    }
    
	public void setFilename(String a_filename) {
		put(Z7Constants.Z7_KEY_SYNC_FILENAME, a_filename);
	}

	public String getFilename() {
		return getString(Z7Constants.Z7_KEY_SYNC_FILENAME);
	}

    public void setDisplayName(String a_dispName) {
        put(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DISPLAY_NAME, a_dispName);
    }

    public String getDisplayName() {
        return getString(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DISPLAY_NAME);
    }

    /**
     * Masks a filename for logging. Null and names of 8 characters or fewer are returned
     * unchanged. Longer names keep their first 3 and last 5 characters, with one star for each
     * character between. For example, "report2024.pdf" (14 chars) becomes "rep" + 6 stars +
     * "4.pdf". A 9-character name gets a single star.
     */
    public static String getShadowedFilenameForLog(String filename) {
        String ret = filename;
        if (filename != null && filename.length() > 8) {
            StringBuffer buf = new StringBuffer(filename.substring(0, 3));
            for (int i = 3; i < filename.length() - 5; i++) {
                buf.append("*");
            }
            buf.append(filename.substring(filename.length() - 5, filename.length()));
            ret = buf.toString();
        }
        return ret;
    }
	
	public boolean hasFilename() {
		return containsKey(Z7Constants.Z7_KEY_SYNC_FILENAME);
	}

	public void setContentType(String a_contentType) {
		put(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE, a_contentType);
	}

	public String getContentType() {
		return getString(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE);
	}
	
	public boolean hasContentType() {
		return containsKey(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE);
	}

	public void setContentId(String a_contentId) {
		put(Z7Constants.Z7_KEY_SYNC_CONTENT_ID, a_contentId);
	}

	public String getContentId() {
		return getString(Z7Constants.Z7_KEY_SYNC_CONTENT_ID);
	}

	public boolean hasContentId() {
		return containsKey(Z7Constants.Z7_KEY_SYNC_CONTENT_ID);
	}

	public void setContentLocation(String a_location) {
		put(Z7Constants.Z7_KEY_SYNC_CONTENT_LOCATION, a_location);
	}

	public String getContentLocation() {
		return getString(Z7Constants.Z7_KEY_SYNC_CONTENT_LOCATION);
	}

	public boolean hasContentLocation() {
		return containsKey(Z7Constants.Z7_KEY_SYNC_CONTENT_LOCATION);
	}
	
    /**
     * An attachment counts as inline when it has a content id or a content location, whether or
     * not any data is stored.
     */
    public boolean isInlined() {
        return hasContentId() || hasContentLocation();
    }

	public void setDataInfo(Z7PartialSyncDataInfo a_dataInfo) {
		put(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO, a_dataInfo);
	}

	/**
	 * Wraps the stored entry in a new data info object on every call. The cast needs the entry to
	 * be an IntArrayMap, which isValidObject checks for.
	 */
	public Z7PartialSyncDataInfo getDataInfo() {
		return new Z7PartialSyncDataInfo((IntArrayMap)get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO));
	}

	public boolean hasDataInfo() {
		return containsKey(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO);
	}

	public void setData(byte[] a_data) {
		put(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA, a_data);
	}

	/**
	 * Returns the inline bytes when they are present. Otherwise it drains the stream source into
	 * memory, stores the bytes with setData and returns them. The result is null when there is
	 * neither data nor a usable stream, or when reading fails.
	 */
	public byte[] getData() {
		if (hasData()) {
			return getBytes(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA);
		}
		else {  // no inline data present, might have a stream present instead -> let's load it
			InputStreamSource isSource = null;
			InputStream is = null;
			boolean readFailed = false;
			try {
				isSource = getDataStream();
				if (isSource != null) {
					is = isSource.getInputStream();
					if (is != null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						// read returns -1 at end of stream, so the loop stops on a negative
						// length. A zero-length read writes nothing and the loop goes on.
						for (int len; (len = is.read(buf)) >= 0; ) {
							baos.write(buf, 0, len);
						}
						byte[] a_data = baos.toByteArray();
						baos.close();
						// Storing the bytes makes the next call take the hasData branch, so the
						// stream is never read a second time.
						setData(a_data);  // put the new data into the attachment
						return a_data;
					} 
				}
			}
			catch (IOException e) {
				// reading failed, no data is stored; the stream source is kept for a later call
				m_logger.error("Failed to read attachment data stream", e);
				readFailed = true;
			}
			finally {
				// This block runs on every path, including the early return after a successful
				// read, so consumeStream and close always get their chance. Errors from close are
				// swallowed so they cannot replace the returned data.
				try {  // always try to cleanly release the stream resources
					if (isSource != null) {
						isSource.consumeStream();
					}
					if (is != null) {
						is.close();
					}
				} 
				catch (IOException e) {}
				// The stream source is dropped unless the read failed, so a failed read can be
				// retried by a later call.
				if (!readFailed) {
					setDataStream(null); // remove the data stream to at least make sure we won't try to read it again
				}
			}
		}
		return null;  // still no data 
	}
	
	public boolean hasData() {
		return containsKey(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA);
	}

	public void setDataStream(InputStreamSource a_dataStream) {
		put(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_STREAM, a_dataStream);
	}

	public InputStreamSource getDataStream() {
		return (InputStreamSource)get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_STREAM);
	}

	public boolean hasDataStream() {
		return containsKey(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_STREAM);
	}
	
    public void setCanDownload(boolean a_canDownload) {
        // The boolean is stored as an object. getCanDownload defaults to true when the key is
        // absent, while getIsDownloaded defaults to false. A fresh attachment therefore reports
        // downloadable but not yet downloaded.
        put(Z7Constants.Z7_KEY_SYNC_CONTENT_CAN_DOWNLOAD, new Boolean(a_canDownload));
    }

    public boolean getCanDownload() {
        return getBoolean(Z7Constants.Z7_KEY_SYNC_CONTENT_CAN_DOWNLOAD, true);
    }

    public boolean hasCanDownload() {
        return containsKey(Z7Constants.Z7_KEY_SYNC_CONTENT_CAN_DOWNLOAD);
    }
    
    public boolean getIsDownloaded() {
        return getBoolean(Z7Constants.Z7_KEY_SYNC_IS_DOWNLOADED, false);
    }

    public void setIsDownloaded(boolean a_isDownloaded) {
        put(Z7Constants.Z7_KEY_SYNC_IS_DOWNLOADED, new Boolean(a_isDownloaded));
    }

    public boolean isValidObject() {
        
        // Each check accepts a missing or null entry and fails only on a value of the wrong type,
        // logging the key. The first failure returns false, so later entries are not checked.
        if (get(Z7Constants.Z7_KEY_SYNC_FILENAME) != null && !(get(Z7Constants.Z7_KEY_SYNC_FILENAME) instanceof String)) {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_FILENAME) is invalid type");
            return false;
        }
        
        if (get(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE) != null && !(get(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE) instanceof String)) {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE) is invalid type");
            return false;
        }
        
        if (get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO) != null && !(get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO) instanceof IntArrayMap)) {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO) is invalid type");
            return false;
        }
        
        if (get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA) != null && !(get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA) instanceof byte[])) {
            m_logger.error("get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA) is invalid type");
            return false;
        }
        
        // This cast only runs after the type check above has passed. The nested data info then
        // validates itself, and its failure fails the whole attachment.
        if (get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO) != null) {
            Z7PartialSyncDataInfo dataInfo = new Z7PartialSyncDataInfo((IntArrayMap)get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO));
            if (dataInfo.isValidObject() == false) {
                return false;
            }
        }

        return true;
    }
    
}
