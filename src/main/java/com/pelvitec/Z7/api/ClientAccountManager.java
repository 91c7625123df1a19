package com.pelvitec.Z7.api;

import android.content.Context;
import android.database.Cursor;

import com.pelvitec.Z7.api.account.AccountStatusChangeListener;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is the manager of the client accounts.  It is responsible
 * for getting the client accounts from the content provider and returning
 * the client account for a given account id.
 */
public class ClientAccountManager {

    private static final String TAG = "ClientAccountManager";

    /**
     * Shared filter for setLowPower, setRoaming and QuietTimeHandler. Like getAccountAdapter, it
     * leaves out rows with status 5, but it also limits the result to the listed scopes.
     */
    public static final String EMAIL_ACCOUNTS_WHERE =
        "(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5";

    private final Context m_context;
    private final ApiResolver mResolver;
    /**
     * Cache keyed by account id. Entries are added on first lookup and nothing in this class
     * removes them, so the same id keeps returning the same instance.
     */
    private final HashMap<Integer, ClientAccount> mAccounts;
    
    private ArrayList<AccountStatusChangeListener> mAccountStatusListeners =
                    new ArrayList<AccountStatusChangeListener>();
    
    /**
     * One forwarder is handed to every ClientAccountImpl this manager creates. It fans each change
     * out to the listeners registered at the moment it fires, so listeners added after an account
     * was built still hear about it. The list is iterated directly, so listeners must not register
     * or unregister from inside the callback.
     */
    private AccountStatusChangeListener m_accountListener =
        new AccountStatusChangeListener() {

            @Override
            public void accountStatusChanged(int accountId) {
                if (mAccountStatusListeners != null) {
                    for (AccountStatusChangeListener lst : mAccountStatusListeners) {
                        if (lst != null) {
                            lst.accountStatusChanged(accountId);
                        }
                    }
                }
            }

    };
    
    ClientAccountManager(Context context, ApiResolver resolver) {
        this.m_context = context;
        this.mResolver = resolver;
        mAccounts = new HashMap<Integer, ClientAccount>();
    }
    
    /**
     * Returns a list containing all currently defined accounts that match the given
     * selection criteria.
     * 
     * @param where SQL where-clause, using '?' for arguments - may be null to match all accounts
     * @param whereArgs Argument to replace '?' in the where-clause - may be left out if unused
     * 
     * @return The list of {@link ClientAccount}s. If no accounts were found, the list is empty.
     */
    public List<ClientAccount> getAccounts(String where, String...whereArgs) {
        // getAccountAdapters returns null when the provider gives no cursor. findAccounts treats
        // that the same as no matching rows.
        List<ClientAccountAdapter> accounts = getAccountAdapters(m_context, where, whereArgs);
        return findAccounts(accounts);
    }
    
    /**
     * Only the adapters' ids are used. Each id goes through the cache, which queries that account
     * again if it is not cached yet. An account that disappears between the two queries is
     * dropped, so the result can be shorter than the adapter list.
     */
    private List<ClientAccount> findAccounts(List<ClientAccountAdapter> adapters) {
        List<ClientAccount> ret = new ArrayList<ClientAccount>();
        if (adapters != null) {
            for (ClientAccountAdapter adapter : adapters) {
                ClientAccount account = getOrCreateAccount(adapter.getId());
                if (account != null) {
                    ret.add(account);
                }
            }
        }
        
        return ret;
    } 
    
    /**
     * Gets the client account with the given <code>id</code>.
     *  
     * @param id ID of the account
     * @return Instance of {@link ClientAccount} - or null if no account with the given ID was found
     */
    public ClientAccount getAccount(int id) {
        return getOrCreateAccount(id);
    }
    
    /**
     * A miss creates an account only after confirming that a row with a status other than 5
     * exists. Misses are not cached, so an unknown id queries the provider on every call.
     */
    private ClientAccount getOrCreateAccount(int id) {
        ClientAccount account = mAccounts.get(id);
        if (account == null) {
            // Get the account adapter in order to build the account object
            ClientAccountAdapter adapter = getAccountAdapter(id, m_context);
            if (adapter != null) {
                // Once cached, the instance is returned without checking the row again, even if
                // the account is later marked status 5.
                account = new ClientAccountImpl(id, m_context, mResolver, m_accountListener); 
                mAccounts.put(id, account);
            } else {
                Z7Logger.e(TAG, "Could not find account with id " + id);
            }
        }
        
        return account;
    }
    
    
    /**
     * Set the low power mode on or off for all accounts
     * 
     * @param lowPower on or off
     */
    public void setLowPower(boolean lowPower) {
        // Only accounts matching EMAIL_ACCOUNTS_WHERE are changed; other accounts keep their
        // current mode.
        List<ClientAccount> accounts = getAccounts(EMAIL_ACCOUNTS_WHERE);
        for (ClientAccount clAccount : accounts) {
            clAccount.setLowBattery(lowPower);
        }
    }
    
    /**
     * Set the roaming mode on or off for all accounts
     * 
     * @param roamingMode on or off
     */
    public void setRoaming(boolean roamingMode) {
        List<ClientAccount> accounts = getAccounts(EMAIL_ACCOUNTS_WHERE);
        for (ClientAccount clAccount : accounts) {
            clAccount.setRoaming(roamingMode);
        }
    }

    /*--------------------------------------------------------*
     *            Public static utility methods
     *--------------------------------------------------------*/
    
    public static ClientAccountAdapter getAccountAdapter(int accountId, Context context) {
        ClientAccountAdapter adapter = null;
        // The id is bound as an argument. If several rows match, only the first one is used.
        Cursor c = context.getContentResolver().query(Z7Content.Accounts.CONTENT_URI,
                null, "account_id = ? AND status!=5",
                new String[] { String.valueOf(accountId) }, null);
        // The cursor is closed even if building the adapter throws.
        try {
            if (c != null && c.moveToFirst()) {
                adapter = new ClientAccountAdapter(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    
        return adapter;
    }

    /**
     * Returns a list containing the account adapters for all currently defined accounts
     * that match the given selection criteria.
     * 
     * @param ctx a {@link Context} object
     * @param where SQL where-clause, using '?' for arguments - may be null to match all accounts
     * @param whereArgs Argument to replace '?' in the where-clause - may be left out if unused
     * 
     * @return The list of {@link ClientAccountAdapter}s or null if the query reference is null
     */
    public static List<ClientAccountAdapter> getAccountAdapters(Context ctx, final String where,
                    final String ... whereArgs) {
        
        // Stays null only when the provider returns no cursor. A query with zero rows gives an
        // empty list, so callers can tell the two cases apart.
        ArrayList<ClientAccountAdapter> result = null;
    
        Cursor c = ctx.getContentResolver().query(Z7Content.Accounts.CONTENT_URI,
                        null, where, whereArgs, null);
    
        if (c != null) {
            result = new ArrayList<ClientAccountAdapter>();
            try {
                // The cursor starts before the first row, so moveToNext visits every row, and each
                // adapter reads the current row.
                while (c.moveToNext()) {
                    result.add(new ClientAccountAdapter(c));
                }
            } finally {
                c.close();
            }
        }
        return result;
    }


    public void registerAccountStatusChangeListener(AccountStatusChangeListener listener) {
        // A listener already in the list (by equals) is not added twice, so it is notified once
        // per change.
        if (!mAccountStatusListeners.contains(listener)) {
            mAccountStatusListeners.add(listener);
        }
    }
    
    public void unregisterAccountStatusChangeListener(AccountStatusChangeListener listener) {
        
        // Removing a listener that was never registered changes nothing.
        if (!mAccountStatusListeners.isEmpty()) {
            mAccountStatusListeners.remove(listener);
        }
    }

}
