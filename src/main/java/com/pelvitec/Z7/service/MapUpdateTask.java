/*
 * Runnable that passes the stored map, as received, to the account's updateFolderSync on the
 * thread that runs it.
 */
package com.pelvitec.Z7.service;

import com.pelvitec.Z7.service.account.Z7Account;

import java.util.Map;

class MapUpdateTask implements Runnable { 
	final EmailAdapter adapter;
	final Z7Account account;
	final Map values;
	
	MapUpdateTask(EmailAdapter adapter, Z7Account account, Map values) {
		this.adapter = adapter;
		this.account = account;
		this.values = values;
	}
	
	public void run() {
		account.updateFolderSync(values);
	}	
}
