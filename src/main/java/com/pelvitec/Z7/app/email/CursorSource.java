package com.pelvitec.Z7.app.email;

import android.database.Cursor;

/**
 * Something that loads the cursor of a list, and takes back the cursors it loaded once they are
 * no longer shown.
 */
public abstract interface CursorSource {
	public abstract Cursor load();

	public abstract void release(Cursor cursor);
}
