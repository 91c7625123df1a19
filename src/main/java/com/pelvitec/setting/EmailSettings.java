package com.pelvitec.setting;

import com.pelvitec.constants.ContactFields;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.util.FeedEntry;

/**
 * The item data of a synced email-settings record (content 282), like text/LabelProvider is for
 * labels: its fields are the item's, and it shows under its display name.
 */
public class EmailSettings extends SyncItemData {

	public EmailSettings() {
	}

	public EmailSettings(FeedEntry feedEntry) {
		super(feedEntry);
	}

	public String getDisplayName() {
		return getString(ContactFields.DISPLAY_NAME);
	}
}
