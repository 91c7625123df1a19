/*
 * Answers the system's account-authenticator requests for this app. addAccount does not create an
 * account itself. It returns a bundle holding an intent, and that intent carries the account type
 * and the system's response object, so whatever handles it can report back to AccountManager.
 * Every other operation returns a fixed result: false for confirmCredentials and hasFeatures, an
 * empty bundle for editing properties, getting tokens and updating credentials, and null for the
 * token label.
 */
package com.pelvitec.Z7.adapter;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvitec.Z7.shared.Z7Logger;

public class AccountAuthenticator extends AbstractAccountAuthenticator {

	public AccountAuthenticator(Context context) {
		super(context);
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String
			accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
		Z7Logger.fine("AccountAuthenticator","Got request to add account with type " + accountType + ", token type " +
				authTokenType);

		Bundle reply = new Bundle();

		// Hand back an intent that opens the app's add-account screen
		Intent intent = new Intent("com.valrevio.Z7.action.ADD_ACCOUNT");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
		// Without this response object, the screen opened by the intent would have no way to
		// return a result to the account request.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		intent.putExtra("filter", 1);

		reply.putParcelable(AccountManager.KEY_INTENT, intent);
		return reply;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        Z7Logger.fine("AccountAuthenticator","auth.confirmCredentials -- not implemented");

		Bundle ret = new Bundle();
		// A false boolean result tells the caller that the credentials were not confirmed.
		ret.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return ret;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        Z7Logger.fine("AccountAuthenticator","auth.editProperties -- not implemented");

		return new Bundle();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account
			account, String authTokenType, Bundle options) {
        Z7Logger.fine("AccountAuthenticator","auth.getAuthToken -- not implemented");

		return new Bundle();
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
        Z7Logger.fine("AccountAuthenticator","auth.getAuthTokenLabel -- not implemented");

		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account
			account, String[] features) {

        Z7Logger.fine("AccountAuthenticator","auth.hasFeatures called for account " + account);

		Bundle result = new Bundle();
		// Every feature query is answered false, whatever features or account are given.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);

		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
									Bundle options) {
        Z7Logger.fine("AccountAuthenticator","auth.updateCredentials -- not implemented");

		return new Bundle();
	}


}
