package com.pelvitec.Z7.service.account;

import com.pelvitec.connection.ConnectionListener;

/**
 * Registers the account's callbacks again on connection events.
 */
class AccountStateCallback implements ConnectionListener
{
	/** The account this callback is associated with */
	final Z7Account account;
	
	AccountStateCallback(Z7Account account)
	{
		this.account = account;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDisconnected()
	{
		// Callbacks are registered again on both connection start and stop.
		account.registerCallbacks();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onConnected()
	{
		account.registerCallbacks();
	}
}
