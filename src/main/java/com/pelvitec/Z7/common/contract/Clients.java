/*
 * Holds the email provider URI for clients; the private constructor prevents instances.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;

public final class Clients implements ClientsColumns
{
	private Clients()
	{}
	
	public static final Uri clientsUri = Uri.parse("content://com.valrevio.Z7.provider.email/clients");
}
