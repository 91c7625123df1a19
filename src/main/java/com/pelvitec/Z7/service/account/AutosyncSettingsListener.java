package com.pelvitec.Z7.service.account;

import android.content.Intent;
import android.content.SharedPreferences;

import com.pelvitec.Z7.shared.PreferenceKeys;
import com.pelvitec.Z7.shared.Z7Logger;

/*
 * Looks for preference updates that would change an account's autosync
 * settings, and propagates these changes.
 */
class AutosyncSettingsListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/** The account this listener is associated with. */
	final Z7Account account;
	
	/**
	 * Default constructor.
	 * @param account The account this listener is associated with
	 */
	AutosyncSettingsListener(Z7Account account)
	{
		this.account = account;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		// Keys outside AUTOSYNC_KEYS send no broadcast.
		if (PreferenceKeys.AUTOSYNC_KEYS.contains(key))
		{
			Z7Logger.finest("AutosyncSettingsChangeListener",
							"Account auto sync setting (" +
							key +
							") changed -> sending broadcast: " +
							"com.valrevio.Z7.ACCOUNT_AUTOSYNC_SETTINGS_UPDATED");
			
			Intent intent = new Intent("com.valrevio.Z7.ACCOUNT_AUTOSYNC_SETTINGS_UPDATED");
			intent.putExtra("account_id", Integer.valueOf(account.accountId));
			// The tag joins accountId and sourceId, so each account has its own entry. Example:
			// account 3 of source 1 ends in "_3_1".
			account.session.getBroadcaster().send(intent,
												"com.valrevio.Z7.ACCOUNT_AUTOSYNC_SETTINGS_UPDATED_" +
												account.accountId + '_' + account.sourceId,
												account.sourceId,
												5000L,
												true);
		}
	}
}
