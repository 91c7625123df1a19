package com.pelvitec.Z7.app.email;

import android.database.Cursor;

/**
 * Something that holds a cursor which can be read or replaced.
 */
public abstract interface CursorSource {
	public abstract Cursor getCursor();

	public abstract void setCursor(Cursor cursor);
}
