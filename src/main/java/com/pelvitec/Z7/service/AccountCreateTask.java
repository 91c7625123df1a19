/*
 * Runnable that, when run, attaches to the held Z7Account a new Android Account built from the
 * stored name and type, so the work happens on whichever thread runs it.
 */
package com.pelvitec.Z7.service;

import android.accounts.Account;

import com.pelvitec.Z7.service.account.Z7Account;

class AccountCreateTask implements Runnable { 
	final CommonAdapter owner;
	final Z7Account account;
	final String accountName;
	final String accountType;
	
	AccountCreateTask(CommonAdapter owner, Z7Account account, String accountName, String accountType) {
		this.owner = owner;
		this.account = account;
		this.accountName = accountName;
		this.accountType = accountType;
	}

	public void run() {
		account.setAmAccount(new Account(accountName, accountType));
	}
}
