package com.pelvitec.sync;

import com.pelvitec.constants.ContactFields;
import com.pelvitec.util.FeedEntry;
import java.util.Date;
import java.util.List;

/**
 * One item of a feed channel as the feed store keeps it: the item's fields and its channel.
 */
public class FeedItem extends FeedEntry {

    public FeedItem() {
    }

    public FeedItem(FeedEntry data) {
        super(data);
    }

    public String getTitle() {
        return getString(ContactFields.FEED_TITLE);
    }

    public void setTitle(String title) {
        put(ContactFields.FEED_TITLE, title);
    }

    public String getLink() {
        return getString(ContactFields.FEED_LINK);
    }

    public void setLink(String link) {
        put(ContactFields.FEED_LINK, link);
    }

    public String getDescription() {
        return getString(ContactFields.DESCRIPTION);
    }

    public void setDescription(String description) {
        put(ContactFields.DESCRIPTION, description);
    }

    /** Under the key a channel keeps its image address in (see EmailProperties.getCc). */
    public String getImageUrl() {
        return getString(ContactFields.CC);
    }

    public void setImageUrl(String imageUrl) {
        put(ContactFields.CC, imageUrl);
    }

    public boolean isUnread() {
        return getBoolean(ContactFields.PROP_UNREAD, false);
    }

    public void setUnread(boolean unread) {
        put(ContactFields.PROP_UNREAD, Boolean.valueOf(unread));
    }

    /** Under the key a channel keeps its categories in (see EmailProperties.getAttachments2). */
    public List getCategories() {
        return getList(ContactFields.ATTACHMENTS);
    }

    public void setCategories(List categories) {
        put(ContactFields.ATTACHMENTS, categories);
    }

    public void setDate(Date date) {
        put(ContactFields.DATE, date);
    }

    /** The item's date, or null when it has none. */
    public Date getDate() {
        return getDate(ContactFields.DATE);
    }

    public void setFolderId(int folderId) {
        put(ContactFields.KEY_SYNC_PARENT_FOLDER_ID, Integer.valueOf(folderId));
    }

    public int getFolderId() {
        return getInt(ContactFields.KEY_SYNC_PARENT_FOLDER_ID, -1);
    }
}
