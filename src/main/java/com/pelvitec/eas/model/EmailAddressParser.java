package com.pelvitec.eas.model;

/**
 * Turns one address string into parsed addresses.
 */
public interface EmailAddressParser
{
	/**
	 * Parse the given address string to a list of parsed email addresses.
	 *
	 * @param addressString An address String.
	 * @return array of addresses.
	 */
	public EmailAddress[] parse(String addressString);	
}
