/*
 * Appends a client_id query parameter to a URI; for example, clientId 3 adds "?client_id=3" to
 * emailsUri.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;

public final class ClientUris
{
	private ClientUris()
	{}
	
	static Uri withClientId(Uri uri, int clientId)
	{
		return uri.buildUpon().appendQueryParameter("client_id", String.valueOf(clientId)).build();
	}
}
