package com.pelvitec.Z7.am;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

/**
 * A class that encapsulates interfacing with AccountManager.
 */
public class AccountManagementHelper {

    static final String TAG = "AccountManagementHelper";
    /** singleton instance */
    private static AccountManagementHelper instance;
    /** AccountManager instance */
    private AccountManager mAccountManager;
    
    /**
	 * Utilizes a singleton to create one helper to interface
	 * with AccountManager.
	 * @param context
	 */
	public static AccountManagementHelper get(Context context){
		if(instance == null) {
			// The application context is kept so the long-lived singleton does not hold on to an
			// activity or service.
			instance = new AccountManagementHelper(context.getApplicationContext());
		}
		return instance;
	}
	
	private AccountManagementHelper(Context context) {
	    mAccountManager = AccountManager.get(context);
	}
	
	/**
     * Checks if any account authenticators are involved with the 
     * specified account type.
     * @param accountType
     * @return true if an account authenticator is present for the account type.  false otherwise.
     */
    public boolean hasAccountAuthenticator(String accountType) {
        
        for (AuthenticatorDescription a : mAccountManager.getAuthenticatorTypes()) {
            // The match ignores case. A null accountType matches nothing and yields false.
            if (a.type.equalsIgnoreCase(accountType)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Adds an account with the specified Zero7 account id.  
     * To add an account, we need to store the {@code accountName, accountType, id}.
     * 
     * This method will log all registered authenticator types.
     * @param name the account name.
     * @param type the account type registered with the account manager.
     * @param accountId the Zero7 account id.
     * @return whether the operation was successful.
     */
    public boolean addAccount(String name, String type, int accountId) {
        Z7Logger.d(TAG, String.format("addAccount(name:%s, type:%s, accountId:%s)",
                name, type, accountId));
        
        logRegisteredAuthDescriptions();

        Account account = new Account(name, type);
        Bundle accountData = new Bundle();
        // User data holds only strings, so the id is stored as text and parsed back in
        // getAccountId. For example, 42 is stored as "42".
        accountData.putString("account_internal_id", String.valueOf(accountId));
        return addAccount(account, accountData);
    }

    /**
     * Logs registered authenticator descriptions.
     */
    private void logRegisteredAuthDescriptions() {
        Z7Logger.v(TAG, "Registered account authenticators:");
        AuthenticatorDescription[] authTypes = mAccountManager.getAuthenticatorTypes();
        for (AuthenticatorDescription auth : authTypes) {
            Z7Logger.v(TAG, getAuthDescriptionString(auth));
        }
    }
    
    /**
     * Retrieves a string representing the AuthenticatorDescription.
     * @param auth
     * @return a string representing the AuthenticatorDescription.
     */
    private String getAuthDescriptionString(AuthenticatorDescription auth) {
        StringBuilder sb = new StringBuilder("Authenticator {");
        sb.append("type=").append(auth.type).append(',');
        sb.append("packageName=").append(auth.packageName).append(',');
        sb.append("labelId=").append(auth.labelId).append(',');
        sb.append("iconId=").append(auth.iconId).append(',');
        sb.append("smallIconId=").append(auth.smallIconId).append(',');
        sb.append("accountPreferencesId=").append(auth.accountPreferencesId).append('}');
        return sb.toString();
    }
    
    /**
     * Adds the account explicitly; the user data must carry the internal account id.
     * @param account
     * @param accountData
     */
    private boolean addAccount(Account account, Bundle accountData) {
        
        // Refuses to add an account without an id, since getAccountId would later read such an
        // account as 0.
        if (accountData == null || !accountData.containsKey("account_internal_id")) {
            throw new RuntimeException("to create an account must pass the account id");
        }

        // Uses an empty password. Returns false if the account already exists or the add fails.
        boolean success = mAccountManager.addAccountExplicitly(account, "", accountData);
        Z7Logger.i(TAG, account + " added. " + success);
        
        return success;
    }
	
    /**
     * For each account of accountType, find an account whose 
     * internal account id matches {@code accountId}.
     * @param accountType
     * @param accountId Account's id maintained by Zero7
     * @return an account matching the accountId. null if no account is found.
     */
    public Account getAccountById(String accountType, int accountId) {
        // A null or empty type returns null without querying AccountManager.
        if (!TextUtils.isEmpty(accountType)) {
            Z7Logger.d(TAG, "getAccountById for " + accountType);
            // The first match wins. An accountId of 0 matches the first account of the type that
            // has no parseable internal id.
            for (Account a : mAccountManager.getAccountsByType(accountType)) {
                int id = getAccountId(a);
                if (id == accountId) {
                    return a;
                }
            }
        }
        return null;
    }
    
    /**
     * Retrieves the internal account id for the specified account.  
     * This is the account id registered with and maintained by Zero7.
     * 
     * Only accounts added through this class will contain an internal account id.
     * @param account the Account object
     * @return accountId or 0 if none exists.
     */
    public int getAccountId(Account account) {
        Z7Logger.d(TAG, "getAccountId for " + account);
        // AccountManager throws SecurityException for accounts owned by another authenticator.
        // This is logged and treated as having no id.
        try {
            // This is obtaining the Zero7 id associated with the account.  
            String accountIdInt = 
                mAccountManager.getUserData(account, "account_internal_id");
            if (accountIdInt != null) {
                try {
                    // A missing or unparsable value returns 0, the same as no id, so callers treat
                    // 0 as "none".
                    return Integer.parseInt(accountIdInt);
                } catch (NumberFormatException e) {
                }
            }
        } catch (SecurityException e) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, TAG, "Account not defined by this process." + account, e);
            }
        }
        return 0;
    }
    
    /**
     * removes an account from AccountManager
     * @param accountType
     * @param accountId
     */
    public void removeAccountById(String accountType, int accountId) {
        Account account = getAccountById(accountType, accountId);
        if (account != null) {
            // Removal is asynchronous with no callback. The account may still exist when this
            // returns, and the result is never checked.
            mAccountManager.removeAccount(account, null, null);
        }
    }

}
