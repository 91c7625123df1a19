/*
 * Runnable that sets the account's nickname from the parameters' nickname field and logs the
 * boolean result with accountId. accountId is used only in that log line, and a false result is
 * logged, not retried.
 */
package com.pelvitec.Z7.service;

import com.pelvitec.Z7.common.account.AccountParameters;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;

class NicknameUpdateTask implements Runnable { 
	final EmailAdapter adapter;
	final Z7Account account;
	final AccountParameters parameters;
	final int accountId;
	
	NicknameUpdateTask(EmailAdapter adapter, Z7Account account, AccountParameters parameters, int accountId) {
		this.adapter = adapter;
		this.account = account;
		this.parameters = parameters;
		this.accountId = accountId;
	}
	
	public void run() {
		boolean res;
		res = account.setNickname(parameters.nickname);
		Z7Logger.info("Z7EmailAdapter", "nickname updated for account " + accountId + " with result:" + res);
	}	
}
