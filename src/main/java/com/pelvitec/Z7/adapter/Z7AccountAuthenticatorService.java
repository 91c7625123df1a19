/*
 * Base service that hands the system an authenticator binder. Subclasses supply the authenticator
 * through createAuthenticator, and onBind creates one per call when the intent's action is the
 * authenticator intent. For any other action it returns null.
 */
package com.pelvitec.Z7.adapter;

import android.accounts.AbstractAccountAuthenticator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelvitec.Z7.shared.Z7Logger;

public abstract class Z7AccountAuthenticatorService extends Service {

	private static final String TAG = "Z7AccountAuthenticatorService";

	protected abstract AbstractAccountAuthenticator createAuthenticator(Context ctx);

	@Override
	public IBinder onBind(Intent intent) {
		IBinder ret = null;

		Z7Logger.finest(TAG, "auth.onBind");

		if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
			AbstractAccountAuthenticator authenticator = createAuthenticator(this);
			ret = authenticator.getIBinder();
		}

		return ret;
	}
	
}
