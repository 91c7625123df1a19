/*
 * Stores one text value in the inherited SyncItemData store and offers an inclusive 0 to 100 range
 * check used by FolderIdentifier; validate adds nothing to the inherited check.
 */
package com.pelvitec.sync;

import com.pelvitec.constants.ContactFields;
import com.pelvitec.token.Result;
import com.pelvitec.util.FeedEntry;

public class TextItem extends SyncItemData {
	public TextItem() {
	}

	public TextItem(int type) {
		super(type);
	}

	public TextItem(FeedEntry fd) {
		super(fd);
	}

	public Result setText(String s) {
		setValue(ContactFields.KEY_TEXT, s);
		return Result.OK;
	}

	public String getText() {
		// Casts whatever is stored under KEY_TEXT to String, so a value of another type throws
		// ClassCastException.
		return (String) getValue(ContactFields.KEY_TEXT);
	}

	public boolean hasText() {
		return hasValue(ContactFields.KEY_TEXT);
	}

	public static boolean isPercentInRange(int perc) {
		return (perc >= 0) && (perc <= 100);
	}

	@Override
	public boolean validate() {
		if (!super.validate()) {
			return false;
		}
		return true;
	}
}
