package com.pelvitec.sync;

import com.pelvitec.constants.ContactFields;
import com.pelvitec.util.FeedEntry;

/**
 * One item of a feed channel as the feed store keeps it: the item's fields and its channel.
 */
public class FeedItem extends FeedEntry {

    public FeedItem(FeedEntry data) {
        super(data);
    }

    /** The item's date, or null when it has none. */
    public java.util.Date getDate() {
        return getDate(ContactFields.DATE);
    }

    public void setFolderId(int folderId) {
        put(ContactFields.KEY_SYNC_PARENT_FOLDER_ID, Integer.valueOf(folderId));
    }

    public int getFolderId() {
        return getInt(ContactFields.KEY_SYNC_PARENT_FOLDER_ID, -1);
    }
}
