package com.pelvitec.Z7.service.accountid;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigManager;

/**
 * Wraps reading and writing of highest used account id to the global
 * preferences.
 */
public class AccountIdCounter {
	/**
	 * Loaded once by the constructor; after that it is only changed under the instance lock in
	 * nextId.
	 */
	int highestUsedId;
	final Context context;

	public AccountIdCounter(Context ctx) {
		context = ctx;
		ClientConfigManager.runAsSelf(new LoadHighestIdTask(this, ctx));
	}

	/**
	 * Returns the next unique account id and persists it.
	 * 
	 * @return next unique account id
	 */
	public synchronized int nextId() {
		// The id is bumped before the save task is built, so that task stores the id being
		// returned. For example, stored 5 returns 6 and saves 6.
		highestUsedId++;
		ClientConfigManager.runAsSelf(new SaveHighestIdTask(this));
		return highestUsedId;
	}

}
