/*
 * Counts down the owner's remove latch once an accounts update no longer lists the tester's second
 * account.
 */
package com.pelvitec.Z7.service.calendar;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;

import java.util.Arrays;

class AccountRemovedListener implements OnAccountsUpdateListener {

	final CalendarSyncTester owner;
	
	AccountRemovedListener(CalendarSyncTester owner) {
		this.owner = owner;
	}
	@Override
	public void onAccountsUpdated(Account[] accounts) {
		if (!Arrays.asList(accounts).contains(owner.secondAccount))
			owner.signalAccountRemoved();
	}
}
