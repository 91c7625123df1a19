/*
 * Implements parse by throwing a RuntimeException for every input.
 */
package com.pelvitec.eas.model;

final class EmailAddressParserImpl implements EmailAddressParser
{
	@Override
	public EmailAddress[] parse(String addresses)
	{
		throw new RuntimeException("Stub! EmailAddressHelper not implemented");
	}
}
