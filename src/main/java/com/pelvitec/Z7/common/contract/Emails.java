/*
 * Holds the email provider URIs for all emails, unified emails and the email count, and builds
 * URIs for one client's emails or for a single email.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;

public final class Emails implements EmailsColumns
{
	private Emails()
	{}
	
	public static final Uri emailsUri = Uri.parse("content://com.valrevio.Z7.provider.email/emails");
	public static final Uri unifiedEmailsUri = Uri.parse("content://com.valrevio.Z7.provider.email/emails/unified");
	public static final Uri emailCountUri = Uri.parse("content://com.valrevio.Z7.provider.email/count/emails");

	/**
	 * Adds the client as a query parameter: clientId 2 gives ".../emails?client_id=2".
	 */
	public static final Uri accountEmailsUri(int clientId)
	{
		return ClientUris.withClientId(emailsUri, clientId);
	}
	
	public static final Uri emailUri(int clientId, long entryId)
	{
		// Uri.Builder keeps the query after the path, so clientId 2 and entryId 15 give
		// ".../emails/15?client_id=2".
		return accountEmailsUri(clientId).buildUpon().appendPath(String.valueOf(entryId)).build();
	}

	/** The name the engine's draft calls use for emailUri. */
	public static final Uri emailItemUri(int clientId, long entryId)
	{
		return emailUri(clientId, entryId);
	}
}
