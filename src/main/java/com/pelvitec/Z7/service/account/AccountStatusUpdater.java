package com.pelvitec.Z7.service.account;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.pelvitec.Z7.common.contract.Accounts;

/**
 * Stores the connection status of an account in the accounts table.
 */
class AccountStatusUpdater implements Runnable
{
	/** The account this updater is associated with */
	final Z7Account account;
	
	AccountStatusUpdater(Z7Account account)
	{
		this.account = account;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{
		ContentValues values = new ContentValues();
		// status2 is 1 when connected, 0 otherwise.
		values.put("status2", Integer.valueOf(account.isConnected() ? 1 : 0));
		
		ContentResolver resolver = account.session.getContext().getContentResolver();
		// The row is selected by account_id, not by the provider _id.
		resolver.update(Accounts.accountsUri, values, "account_id=" + account.accountId, null);
	}
}
