package com.pelvitec.Z7.common.account;

public interface AccountValidator
{
	/**
	 * Implementations decide from the error message alone. The interface passes no other context.
	 */
	public boolean accept(String errorMessage);

	// The names the screens ask by whether a feature is supported.
	public default boolean has(String feature)
	{
		return accept(feature);
	}

	public default boolean supports(String feature)
	{
		return accept(feature);
	}

	public default boolean isSupported(String feature)
	{
		return accept(feature);
	}
}
