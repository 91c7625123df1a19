/*
 * Runnable that, when run, cancels the range from firstId to lastId through the account's sync
 * helper, on the thread that runs it.
 */
package com.pelvitec.Z7.service;

import com.pelvitec.Z7.service.account.Z7Account;

class AccountRangeTask implements Runnable { 
	final EmailAdapter adapter;
	final Z7Account account;
	final int firstId;
	final int lastId;
	
	AccountRangeTask(EmailAdapter adapter, Z7Account account, int firstId, int lastId) {
		this.adapter = adapter;
		this.account = account;
		this.firstId = firstId;
		this.lastId = lastId;
	}
	
	public void run() {
		account.getSyncHelper().cancel(firstId, lastId);
	}	
}
