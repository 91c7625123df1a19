/*
 * Declares a controller contract for accounts: a token getter and setter, calls to add, update,
 * remove and select accounts, setters for settings and flags, start, stop, refresh and release
 * calls, and boolean and date queries about connection and sync state.
 */
package com.pelvitec.account.proxy;

import com.pelvitec.Z7.common.Z7FeatureGate;
import com.pelvitec.Z7.common.account.AccountValidator;
import com.pelvitec.Z7.shared.AutoSyncSettings;

import java.util.Date;
import java.util.HashMap;

public interface AccountController {

	public String getToken();
	
	public void setToken(String token);
	
	/**
	 * scope and accountId are boxed Integer values, so callers can pass null where an int
	 * parameter would not allow it.
	 */
	public void addAccount(String providerName, Integer scope, Integer accountId, String password, String emailAddress);
	
	public void updateLogin(String userName, String password);
	
	/**
	 * Takes a raw HashMap, so the compiler does not check the types of its entries.
	 */
	public void setSettings(HashMap props);
	
	public void setFlags(boolean uploadFlag, boolean schedFlag, boolean forceDiscoverFlag);
	
	public boolean hasCapability(String capability, boolean default_value);
	
	public void clearCache();
	
	public void removeAccount(String accountName);
	
	public void setOnline(boolean activeFlag);
	
	public boolean canAccess(int accountId);
	
	public void setProvider(String providerName);
	
	public void setSyncEnabled(boolean syncEnabled);
	
	public void selectAccount(int accountId);
	
	public void setNotifications(boolean enabledFlag);
	
	public boolean isConnected();
	
	public boolean isLoggedIn();
	
	public boolean isReady();
	
	public boolean isBusy();
	
	public void start();
	
	public void stop();
	
	public void refresh();
	
	public Date getLastSyncTime();
	
	public Date getExpiryTime();
	
	public int getAccountCount();
	
	public AutoSyncSettings getSettings();

	public boolean isRegistered();
	
	public Z7FeatureGate getStatus();
	
	public boolean hasPendingUpdates();
	
	public void release();
	
	/**
	 * Returns an AccountValidator for the given account id.
	 */
	public AccountValidator getAccount(int accountId);

}
