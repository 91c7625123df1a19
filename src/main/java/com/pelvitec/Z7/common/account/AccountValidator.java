package com.pelvitec.Z7.common.account;

public interface AccountValidator
{
	/**
	 * Implementations decide from the error message alone. The interface passes no other context.
	 */
	public boolean accept(String errorMessage);
}
