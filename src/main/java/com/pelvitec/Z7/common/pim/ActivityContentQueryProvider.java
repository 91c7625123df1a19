/*
 * Implements ContentQueryProvider by passing each query straight to the activity's managedQuery,
 * so the activity manages the returned cursor.
 */
package com.pelvitec.Z7.common.pim;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

public class ActivityContentQueryProvider implements ContentQueryProvider {

	private Activity activity;

	public ActivityContentQueryProvider(Activity activity) {
		this.activity = activity;
	}

	@Override
	public Cursor query(Uri u, String[] p, String s, String[] sa, String sortOrder) {
		return activity.managedQuery(u, p, s, sa, sortOrder);
	}
	
}
