/*
 * Client-scoped preference store: it reuses the "Global" database preferences for account 0 and
 * narrows them to one client by adding a client_id query parameter to the content URI.
 */
package com.pelvitec.Z7.service.settings;

import android.content.Context;
import android.net.Uri;

import com.pelvitec.Z7.shared.DbSharedPreferences;

public class ClientPreferences extends DbSharedPreferences {
	private final int clientId;
	
	public ClientPreferences(Context context, int client) {
		super(context, "Global", 0);
		clientId = client;
	}
	
	@Override
	protected Uri getContentUri() {
		//First get the base content URI
		Uri base = super.getContentUri();
		Uri.Builder builder = base.buildUpon();
		//Append the client ID.
		builder.appendQueryParameter("client_id", String.valueOf(clientId));
		
		return builder.build();
	}
}
