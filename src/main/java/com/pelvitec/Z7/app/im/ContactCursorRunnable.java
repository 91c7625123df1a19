/*
 * Wraps one call of the activity's updatePresence with a fixed cursor as a Runnable for deferred
 * execution.
 */
package com.pelvitec.Z7.app.im;

import android.database.Cursor;

class ContactCursorRunnable implements Runnable {
	final ContactListActivity activity;
	final Cursor cursor;

	ContactCursorRunnable(ContactListActivity activity, Cursor cursor) {
		this.activity = activity;
		this.cursor = cursor;
	}

	@Override
	public void run() {
		activity.updatePresence(cursor);
	}
}
