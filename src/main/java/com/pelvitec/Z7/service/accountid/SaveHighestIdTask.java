/*
 * Persists the counter's current highest id to the global preferences; the value is read when run
 * executes, and commit writes synchronously.
 */
package com.pelvitec.Z7.service.accountid;

import com.pelvitec.Z7.service.settings.PreferencesFactory;

class SaveHighestIdTask implements Runnable {
	final AccountIdCounter owner;

	SaveHighestIdTask(AccountIdCounter owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		PreferencesFactory.getGlobalPreferences(owner.context).edit().putInt("highest_used_account_id", owner.highestUsedId).commit();

	}

}
