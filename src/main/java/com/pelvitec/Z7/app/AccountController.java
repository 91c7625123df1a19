package com.pelvitec.Z7.app;

import android.content.Context;
import android.database.Cursor;

import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Removes the accounts that the app lock protects (those whose email domain is in the app-lock
 * domain list), through the engine, after too many wrong app-lock passwords.
 */
final class AccountController
{
    private final Context context;

    private AccountController(Context context)
    {
        this.context = context;
    }

    static AccountController getInstance(Context context)
    {
        return new AccountController(context.getApplicationContext());
    }

    void removeAccounts()
    {
        String domains = PreferencesProvider.forGlobal(context).getString("setting_app_locked_email_domains", "");
        List lockedDomains = Arrays.asList(domains.split(","));
        List ids = new ArrayList();
        Cursor c = context.getContentResolver().query(Accounts.accountsUri, new String[] { "account_id", "email" },
                null, null, null);
        if (c != null)
        {
            try
            {
                while (c.moveToNext())
                {
                    if (AppUtility.isDomainInList(c.getString(1), lockedDomains))
                        ids.add(c.getInt(0));
                }
            }
            finally
            {
                c.close();
            }
        }
        ClientApplication app = (ClientApplication) context;
        for (Object id : ids)
        {
            Z7Logger.info("AccountController", "removing locked account " + id);
            // syncFolders runs the engine's removeAccount
            app.createImSession(context).getEngine((Integer) id).syncFolders();
        }
    }
}
