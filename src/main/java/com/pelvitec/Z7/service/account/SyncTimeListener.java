package com.pelvitec.Z7.service.account;

import android.content.SharedPreferences;

import com.pelvitec.Z7.service.settings.PreferencesFactory;

/**
 * Monitors changes to the truc time setting and passes the
 * previous and the new value to the account.
 */
final class SyncTimeListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/** The account this listener is associated with */
	final Z7Account account;
	
	/** The most recently known (cached) truc time value */
	protected Integer cachedTrucTime;
	
	/**
	 * Creates a new instance of SyncTimeListener.
	 * @param account The account this listener is associated with
	 */
	SyncTimeListener(Z7Account account)
	{
		this.account = account;
		// MAX_VALUE stands for "no known truc time". It is also the default when the preference is
		// unset or there is no session.
		this.cachedTrucTime = Integer.MAX_VALUE;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if ("pref_truc_time".equals(key))
		{
			int newTrucTime = readTrucTime();
			// pruneData gets the old value first, then the new one. The cache is updated
			// afterwards, so the next change sees this value as the old one.
			account.pruneData(cachedTrucTime.intValue(), newTrucTime);
			cachedTrucTime = Integer.valueOf(newTrucTime);
		}
	}
	
	/**
	 * Refresh the cached truc time value.
	 */
	public void refresh()
	{
		// Updates the cache without pruning anything.
		cachedTrucTime = Integer.valueOf(readTrucTime());
	}
	
	/**
	 * Read the value of the truc time setting.
	 * @return Current truc time setting
	 */
	private int readTrucTime()
	{
		if (account.session != null)
		{
			return PreferencesFactory.getAccountPreferences(account.session.getContext(),
															account.accountId,
															account.sourceId).getInt("pref_truc_time", Integer.MAX_VALUE);
		}
		return Integer.MAX_VALUE;
	}
}
