/*
 * Loads the highest account id saved in the global preferences into its AccountIdCounter; with
 * nothing stored it yields 0, so the first nextId() returns 1.
 */
package com.pelvitec.Z7.service.accountid;

import android.content.Context;

import com.pelvitec.Z7.service.settings.PreferencesFactory;

class LoadHighestIdTask implements Runnable {
	final AccountIdCounter owner;
	final Context context;

	LoadHighestIdTask(AccountIdCounter owner, Context context) {
		this.owner = owner;
		this.context = context;
	}

	@Override
	public void run() {
		owner.highestUsedId = PreferencesFactory.getGlobalPreferences(context).getInt("highest_used_account_id", 0);
	}
}
