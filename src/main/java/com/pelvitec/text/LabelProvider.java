/*
 * Reads a contact's label from synced item data, which can be built empty or from a feed entry.
 */
package com.pelvitec.text;

import com.pelvitec.constants.ContactFields;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.sync.SyncItemData;

public class LabelProvider extends SyncItemData {

	public LabelProvider() {
	}

	public LabelProvider(FeedEntry feedEntry) {
		super(feedEntry);
	}

	public String getLabel() {
		// Looks up the LABEL field through the inherited string accessor.
		return getString(ContactFields.LABEL);
	}

}
