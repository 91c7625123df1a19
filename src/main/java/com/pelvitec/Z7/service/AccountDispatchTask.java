package com.pelvitec.Z7.service;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.contact.ClientContext;

/**
 * When run, adds the held account to the client's account list.
 */
class AccountDispatchTask implements Runnable { 
	final EmailAdapter adapter;
	final ClientContext engine;
	final Z7Account account;
	
	AccountDispatchTask(EmailAdapter adapter, ClientContext engine, Z7Account account) {
		this.adapter = adapter;
		this.engine = engine;
		this.account = account;
	}

	public void run() {
		engine.getAccountList().addAccount(account);
	}
}
