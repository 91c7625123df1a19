package com.pelvitec.Z7.service;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.contact.ClientContext;

/**
 * When run, adds the account held in task to the client's account list.
 */
class AccountDispatchTask implements Runnable { 
	final EmailAdapter adapter;
	final ClientContext engine;
	final Z7Account task;
	
	AccountDispatchTask(EmailAdapter adapter, ClientContext engine, Z7Account task) {
		this.adapter = adapter;
		this.engine = engine;
		this.task = task;
	}

	public void run() {
		engine.getAccountList().addAccount(task);
	}
}
