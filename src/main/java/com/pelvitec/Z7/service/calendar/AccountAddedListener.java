/*
 * Counts down the owner's add latch once an accounts update lists the tester's second account.
 */
package com.pelvitec.Z7.service.calendar;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;

import java.util.Arrays;

class AccountAddedListener implements OnAccountsUpdateListener {

	final CalendarSyncTester owner;
	
	AccountAddedListener(CalendarSyncTester owner)
	{
		this.owner = owner;
	}
	
	public void onAccountsUpdated(Account[] accounts) {
		// Extra calls after the first are no-ops on the latch.
		if (Arrays.asList(accounts).contains(owner.secondAccount))
			owner.signalAccountAdded();
	}
}
