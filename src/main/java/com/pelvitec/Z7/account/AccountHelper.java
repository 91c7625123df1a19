/*
 * Adds, finds and removes Android accounts through AccountManager, linking each account to an
 * integer id stored as user data under "account_internal_id". One instance per process is created
 * lazily. addAccount2 logs the registered authenticators and then stores the new account with an
 * empty password. getAccount scans the accounts of one type and matches ids through getAccountId.
 * removeAccount looks the account up the same way and does nothing when there is no match.
 */
package com.pelvitec.Z7.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

public class AccountHelper {

    private static AccountHelper instance;
    private AccountManager accountManager;

    public static AccountHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's context, so the long-lived
            // instance does not hold the caller's activity or service.
            instance = new AccountHelper(context.getApplicationContext());
        }
        return instance;
    }

    private AccountHelper(Context context) {
        accountManager = AccountManager.get(context);
    }

    /**
     * The id is stored as its decimal string, so 42 becomes "42", which getAccountId parses back.
     */
    public boolean addAccount2(String username, String accountType, int accountId) {
        Z7Logger.fine("AccountManagementHelper", String.format("addAccount(name:%s, type:%s, accountId:%s)", username, accountType, accountId));

        logAuthenticators();

        Account newAccount = new Account(username, accountType);
        Bundle userData = new Bundle();
        userData.putString("account_internal_id", String.valueOf(accountId));
        return addAccountWithBundle(newAccount, userData);
    }

    private void logAuthenticators() {
        Z7Logger.finest("AccountManagementHelper", "Registered account authenticators:");
        AuthenticatorDescription[] descs = accountManager.getAuthenticatorTypes();
        for (AuthenticatorDescription desc : descs) {
            String descString = describeAuthenticator(desc);
            Z7Logger.finest("AccountManagementHelper", descString);
        }
    }

    private String describeAuthenticator(AuthenticatorDescription desc) {
        StringBuilder sb = new StringBuilder("Authenticator {");
        sb.append("type=").append(desc.type).append(',');
        sb.append("packageName=").append(desc.packageName).append(',');
        sb.append("labelId=").append(desc.labelId).append(',');
        sb.append("iconId=").append(desc.iconId).append(',');
        sb.append("smallIconId=").append(desc.smallIconId).append(',');
        sb.append("accountPreferencesId=").append(desc.accountPreferencesId).append('}');
        return sb.toString();
    }

    private boolean addAccountWithBundle(Account account, Bundle userData) {

        // Every account added here must carry an internal id; without one, getAccountId would read
        // 0 for it.
        if (userData == null || !userData.containsKey("account_internal_id")) {
            throw new RuntimeException("to create an account must pass the account id");
        }

        // The password is empty, and the result is false when AccountManager does not add the
        // account.
        boolean ok = accountManager.addAccountExplicitly(account, "", userData);
        Z7Logger.info("AccountManagementHelper", account + " added. " + ok);

        return ok;
    }


    /**
     * Returns null for a null or empty type, or when no account of that type has a matching id.
     * With several matches, the first in AccountManager's order is returned. Because missing ids
     * read as 0, passing 0 matches the first account that has no valid id.
     */
    public Account getAccount(String accountType, int accountId) {
        if (!TextUtils.isEmpty(accountType)) {
            Z7Logger.fine("AccountManagementHelper", "getAccountById for " + accountType);
            Account[] accounts = accountManager.getAccountsByType(accountType);
            for (Account account : accounts) {
                int accId = getAccountId(account);
                if (accId == accountId) {
                    return account;
                }
            }
            return null;
        }

        return null;
    }

    public int getAccountId(Account account) {
        Z7Logger.fine("AccountManagementHelper", "getAccountId for " + account);
        // 0 is the fallback for a missing, non-numeric or unreadable id. SyncAdapter.performSync
        // skips any id that is not above 0.
        int accountId = 0;
        try {
            String id = accountManager.getUserData(account, "account_internal_id");
            if (id != null) {
                try {
                    accountId = Integer.parseInt(id);
                } catch (NumberFormatException e) {
                }
            }
        } catch (SecurityException e) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "AccountManagementHelper", "Account not defined by this process." + account, e);
            }
        }

        return accountId;
    }


    public void removeAccount(String accountType, int accountId) {
        Account account = getAccount(accountType, accountId);
        if (account != null) {
            // No callback or handler is given, so the outcome of the removal is not observed here.
            accountManager.removeAccount(account, null, null);
        }
    }
}
