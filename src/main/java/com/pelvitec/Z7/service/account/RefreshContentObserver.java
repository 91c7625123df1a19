/*
 * Forwards every change notification to the owner's calendar-change scheduling, ignoring
 * selfChange, on the thread of the handler it was given.
 */
package com.pelvitec.Z7.service.account;

import android.database.ContentObserver;
import android.os.Handler;

class RefreshContentObserver extends ContentObserver
{
	final ClientCalendarSyncDataStore owner;
	RefreshContentObserver(ClientCalendarSyncDataStore owner, Handler handler)
	{
		super(handler);
		this.owner = owner;
	}

	@Override
	public void onChange(boolean selfChange)
	{
			owner.scheduleCalendarChanges();
	}
}
