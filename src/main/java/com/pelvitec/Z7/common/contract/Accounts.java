/*
 * Holds the email provider URIs for the accounts table and for the account count; the private
 * constructor prevents instances.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;

public final class Accounts implements AccountsColumns
{
	private Accounts()
	{}
	
	public static final Uri accountsUri = Uri.parse("content://com.valrevio.Z7.provider.email/accounts");
	
	/** The name older callers use for accountsUri. */
	
	public static final Uri CONTENT_URI = accountsUri;
	public static final Uri accountCountUri = Uri.parse("content://com.valrevio.Z7.provider.email/count/accounts");
}
