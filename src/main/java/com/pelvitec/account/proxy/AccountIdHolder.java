/*
 * Wraps an account id returned by the service. An id of -1 marks the holder invalid, and any other
 * value counts as valid.
 */
package com.pelvitec.account.proxy;

public class AccountIdHolder implements Validatable {

	private int accountId;
	
	public AccountIdHolder(int accountId) {
		this.accountId = accountId;
	}

	@Override
	public boolean isValid() {
		return (accountId != -1);
	}

	int getAccountId() {
		return accountId;
	}
	
}
