/*
 * Models a synced attachment as a FeedEntry holding a filename, description, content type,
 * checksum, encoding, key, raw data bytes, compression and encryption flags, and a nested
 * PartialSyncDataInfo holding sizes. The convenience constructors build and store the nested size
 * entry before setting the content type and, optionally, the description. getDataInfo wraps
 * whatever is stored under the data-info key in a new PartialSyncDataInfo on each call. isValid
 * checks the top-level value types first and then delegates to the nested entry's own isValid.
 */
package com.pelvitec.sync;

import com.pelvitec.util.FeedEntry;
import static com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_ATTACHMENT_CHECKSUM;
import static com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA;
import static com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO;
import static com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_ATTACHMENT_ENCODING;
import static com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_ATTACHMENT_IS_COMPRESSED;
import static com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_ATTACHMENT_IS_ENCRYPTED;
import static com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_ATTACHMENT_KEY;
import static com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE;
import static com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_DESCRIPTION;
import static com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_FILENAME;

import app.logging.TagLogger;

public class SyncAttachment extends FeedEntry
{
    private static final TagLogger log = TagLogger.forName("com.pelvitec.sync.Z7SyncAttachment");

    public SyncAttachment()
    {
    }

    public SyncAttachment(int pProperties)
    {
        super(pProperties);
    }

    /**
     * A negative size counts as unknown and is left unset, so its getter later reads 0. For
     * example, ("a.txt", 1200, -1, type) stores only the full size, 1200. The requested size is
     * never set here.
     */
    public SyncAttachment(String pFilename, int pFullSize, int pEstSize, String pContentType)
    {
        this();
        setFileName(pFilename);
        PartialSyncDataInfo dataInfo = new PartialSyncDataInfo();
        if (pFullSize >= 0) {
            dataInfo.setFullSize(pFullSize);
        }
        if (pEstSize >= 0) {
            dataInfo.setEstimatedSize(pEstSize);
        }
        setDataInfo(dataInfo);
        setContentType(pContentType);
    }

    /**
     * Runs the four-argument constructor first, so the description is added on top of the
     * filename, sizes and content type.
     */
    public SyncAttachment(String pFilename, int pFullSize, int pEstSize, String pContentType, String pDescription)
    {
        this(pFilename, pFullSize, pEstSize, pContentType);
        setDescription(pDescription);
    }

    /**
     * Wraps an existing entry so its attachment keys can be read through these accessors.
     */
    public SyncAttachment(FeedEntry pFeedEntry)
    {
        super(pFeedEntry);
    }

    public void setAttachmentKey(String pKey)
    {
        set(Z7_KEY_SYNC_ATTACHMENT_KEY, pKey);
    }

    public String getAttachmentKey()
    {
        return this.getString(Z7_KEY_SYNC_ATTACHMENT_KEY);
    }

    public void setFileName(String pFilename)
    {
        set(Z7_KEY_SYNC_FILENAME, pFilename);
    }

    public String getFileName()
    {
        return this.getString(Z7_KEY_SYNC_FILENAME);
    }

    public void setDescription(String pDescription)
    {
        set(Z7_KEY_SYNC_DESCRIPTION, pDescription);
    }

    public String getDescription()
    {
        return this.getString(Z7_KEY_SYNC_DESCRIPTION);
    }

    public void setContentType(String pContentType)
    {
        set(Z7_KEY_SYNC_CONTENT_TYPE, pContentType);
    }

    public String getContentType()
    {
        return this.getString(Z7_KEY_SYNC_CONTENT_TYPE);
    }

    public void setChecksum(String pChecksum)
    {
        set(Z7_KEY_SYNC_ATTACHMENT_CHECKSUM, pChecksum);
    }

    public String getChecksum()
    {
        return this.getString(Z7_KEY_SYNC_ATTACHMENT_CHECKSUM);
    }

    public void setEncoding(String pEncoding)
    {
        set(Z7_KEY_SYNC_ATTACHMENT_ENCODING, pEncoding);
    }

    public String getEncoding()
    {
        return this.getString(Z7_KEY_SYNC_ATTACHMENT_ENCODING);
    }

    public void setDataInfo(PartialSyncDataInfo pDataInfo)
    {
        set(Z7_KEY_SYNC_ATTACHMENT_DATA_INFO, pDataInfo);
    }

    /**
     * The stored value is cast to FeedEntry, so a value of any other type throws
     * ClassCastException. Each call returns a fresh wrapper rather than a retained field.
     */
    public PartialSyncDataInfo getDataInfo()
    {
        return new PartialSyncDataInfo((FeedEntry)this.get(Z7_KEY_SYNC_ATTACHMENT_DATA_INFO));
    }

    /**
     * isValid requires the value under this key to be a byte[] when it is present.
     */
    public void setData(byte[] pData)
    {
        set(Z7_KEY_SYNC_ATTACHMENT_DATA, pData);
    }

    public void setCompressed(boolean pIsCompressed)
    {
        set(Z7_KEY_SYNC_ATTACHMENT_IS_COMPRESSED, new Boolean(pIsCompressed));
    }

    /**
     * An unset flag reads as compressed (true), while isEncrypted defaults to false.
     */
    public boolean isCompressed()
    {
        return getBoolean(Z7_KEY_SYNC_ATTACHMENT_IS_COMPRESSED, true);
    }

    public boolean isEncrypted()
    {
        return getBoolean(Z7_KEY_SYNC_ATTACHMENT_IS_ENCRYPTED, false);
    }

    public void setEncrypted(boolean pIsEncrypted)
    {
        set(Z7_KEY_SYNC_ATTACHMENT_IS_ENCRYPTED, new Boolean(pIsEncrypted));
    }

    public boolean isValid()
    {
        boolean result;
        // Filename, content type, data info and data are checked in that order. Each must be
        // absent or of its expected type, and only the first mismatch is logged.
        if (this.get(Z7_KEY_SYNC_FILENAME) == null || (this.get(Z7_KEY_SYNC_FILENAME) instanceof String)) {
            if (this.get(Z7_KEY_SYNC_CONTENT_TYPE) == null || (this.get(Z7_KEY_SYNC_CONTENT_TYPE) instanceof String)) {
                if (this.get(Z7_KEY_SYNC_ATTACHMENT_DATA_INFO) == null || (this.get(Z7_KEY_SYNC_ATTACHMENT_DATA_INFO) instanceof FeedEntry)) {
                    if (this.get(Z7_KEY_SYNC_ATTACHMENT_DATA) == null || (this.get(Z7_KEY_SYNC_ATTACHMENT_DATA) instanceof byte[])) {
                        // The nested size entry is validated only when present. If it fails, its
                        // own isValid logs the bad key and this method returns false.
                        result = this.get(Z7_KEY_SYNC_ATTACHMENT_DATA_INFO) == null || new PartialSyncDataInfo((FeedEntry)this.get(Z7_KEY_SYNC_ATTACHMENT_DATA_INFO)).isValid();
                    } else {
                        log.severe("get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA) is invalid type");
                        result = false;
                    }
                } else {
                    log.severe("get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO) is invalid type");
                    result = false;
                }
            } else {
                log.severe("get(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE) is invalid type");
                result = false;
            }
        } else {
            log.severe("get(Z7Constants.Z7_KEY_SYNC_FILENAME) is invalid type");
            result = false;
        }
        return result;
    }
}
