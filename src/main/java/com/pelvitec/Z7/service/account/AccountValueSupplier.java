package com.pelvitec.Z7.service.account;

import com.pelvitec.Z7.common.f.ValueSupplier;

/**
 * Generalized access to a value associated with an account.
 */
class AccountValueSupplier implements ValueSupplier
{
	/** The account this supplier is associated with */
	final Z7Account account;
	
	/**
	 * Creates a new instance of AccountValueSupplier.
	 * @param account The account this supplier is associated with
	 */
	AccountValueSupplier(Z7Account account)
	{
		this.account = account;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValue()
	{
		// The value is read on each call and is not cached.
		return getBoxedValue();
	}

	/**
	 * Returns this supplier's value as a long object.
	 * The actual value of this accessor is the low-priority inactivity timeout
	 * (seconds) configured for the account's client.
	 * @return The account's low-priority inactivity timeout.
	 */
	public Long getBoxedValue()
	{
		// Boxed so callers of getValue receive a Long.
		return Long.valueOf(account.inactivityConfig.getInactivityTimeoutSec());
	}
}
