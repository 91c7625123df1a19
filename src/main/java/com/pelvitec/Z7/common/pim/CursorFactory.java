package com.pelvitec.Z7.common.pim;

import android.database.Cursor;
import android.net.Uri;

/**
 * Runs a query for PIMItemResolver, through a ContentResolver or an Activity's managed query.
 */
public interface CursorFactory
{
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);
}
