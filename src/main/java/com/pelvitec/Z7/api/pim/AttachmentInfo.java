/*
 * Builds a Z7AttachmentInfo by writing its values map under fixed keys. Each setter ignores null,
 * so passing null never clears an earlier value, and a field left unset is absent from the map.
 */
package com.pelvitec.Z7.api.pim;

import com.pelvitec.Z7.common.Z7AttachmentInfo;

public class AttachmentInfo {
    private Z7AttachmentInfo data;

    public AttachmentInfo() {
        data = new Z7AttachmentInfo();
    }
    
    public void setFilename(String filename) {
        if (filename != null) {
            data.values.put("file_name", filename);
        }
    }

    public void setSize(Long size) {
        if (size != null) {
            data.values.put("size", size);
        }
    }

    public void setEstimatedSize(Long estimatedSize) {
        if (estimatedSize != null) {
            data.values.put("est_size", estimatedSize);
        }
    }

    public void setDisplayName(String displayName) {
        if (displayName != null) {
            data.values.put("display_name", displayName);
        }
    }

    public void setUri(String uri) {
        if (uri != null) {
            data.values.put("uri", uri);
        }
    }

    public void setMimeType(String mimeType) {
        if (mimeType != null) {
            data.values.put("mime_type", mimeType);
        }
    }

    /**
     * @hide
     */
    public Z7AttachmentInfo toZ7AttachmentInfo() {
        // This returns the wrapped object itself, so any setter called afterwards still changes
        // what the caller received.
        return data;
    }
}
