/*
 * Forwards every content change on the watched preferences URI to its DbSharedPreferences owner,
 * including changes made by this process itself.
 */
package com.pelvitec.Z7.shared;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Content observer for receiving updates to a preferences store.
 */
class PreferencesObserver extends ContentObserver
{

	final DbSharedPreferences owner;

	public PreferencesObserver(DbSharedPreferences owner, Handler handler)
	{
		super(handler);
		this.owner = owner;
	}

	public boolean deliverSelfNotifications()
	{
		return true;
	}

	public void onChange(boolean selfChange)
	{
		owner.onDataChanged();
	}

}
