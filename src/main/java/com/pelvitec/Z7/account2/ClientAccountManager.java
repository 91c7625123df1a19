/*
 * Finds accounts in the accounts content provider and hands out one ClientAccount per id from a
 * cache, creating it on first request. Every ClientAccount gets the same ManagerListenerForwarder,
 * so a flag change in any account reaches the listeners registered here. The static helpers read
 * raw records; the instance methods turn them into cached accounts, and the bulk setters push
 * battery or roaming changes to every matching account.
 */
package com.pelvitec.Z7.account2;

import android.content.Context;
import android.database.Cursor;

import com.pelvitec.account.proxy.AccountRecord;
import com.pelvitec.Z7.account2.AccountService;
import com.pelvitec.account.proxy.IndexCallback;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ClientAccountManager {

    private static final String TAG = "ClientAccountManager";

    private final Context context;
    private final ServiceManager factory;
    /**
     * Maps boxed account ids to their ClientAccount; entries are only added here, so each id keeps
     * one instance.
     */
    private final HashMap accountCache;
    /**
     * Package-visible so the forwarder can iterate it.
     */
    ArrayList listeners;
    private IndexCallback listener;

    ClientAccountManager(Context context, ServiceManager factory) {
        listeners = new ArrayList();
        listener = new ManagerListenerForwarder(this);
        this.context = context;
        this.factory = factory;
        accountCache = new HashMap();
    }

    public List queryAccounts(String selection, String... selectionArgs) {
        return toAccounts(queryRecords(context, selection, selectionArgs));
    }

    private List toAccounts(List records) {
        List accounts = new ArrayList();
        // A null record list (no cursor) yields an empty list, and records whose account cannot be
        // loaded are dropped.
        if (records != null) {
            AccountService service;
            AccountRecord record;
            for (Iterator iterator = records.iterator(); iterator.hasNext(); ) {
                record = (AccountRecord) iterator.next();
                service = loadAccount(record.getAccountId());
                if (service != null) accounts.add(service);
            }
        }
        return accounts;
    }

    public AccountService getAccount(int id) {
        return loadAccount(id);
    }

    private AccountService loadAccount(int id) {
        // A cached account is returned without checking that its record still exists.
        AccountService service = (AccountService) accountCache.get(id);
        if (service == null) {
            AccountRecord record = ClientAccountManager.findAccountRecord(id, context);
            if (record == null) {
                Z7Logger.severe(TAG, "Could not find account with id " + id);
                // Failures are not cached, so the next request looks the record up again.
                return null;
            }
            service = new ClientAccount(id, context, factory, listener);
            accountCache.put(id, service);
        }
        return service;
    }

    public void setBatteryLowForAll(boolean flag) {
        // Both bulk setters use the same scope and status filter; each account then applies its
        // own gating, so a flag may stay unchanged.
        for (AccountService account : (List<AccountService>) queryAccounts(
                "(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5")) {
            account.setBatteryLow(flag);
        }
    }

    public void setRoamingForAll(boolean flag) {
        for (AccountService account : (List<AccountService>) queryAccounts(
                "(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5")) {
            account.setRoaming(flag);
        }
    }

    public static AccountRecord findAccountRecord(int accountId, Context context) {
        AccountRecord record = null;
        // Records with status 5 are excluded; only the first matching row is used, and the cursor
        // is closed even if parsing throws.
        Cursor cursor = context.getContentResolver().query(Accounts.accountsUri,
                null, "account_id = ? AND status!=5",
                new String[]{String.valueOf(accountId)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) record = new AccountRecord(cursor);
            } finally {
                cursor.close();
            }
        }
        return record;
    }

    public static List queryRecords(Context context, String selection, String... selectionArgs) {
        ArrayList result = null;
        Cursor cursor = context.getContentResolver().query(Accounts.accountsUri, null,
                selection, selectionArgs, null);
        // A null cursor gives null, while a query with no rows gives an empty list.
        if (cursor == null) result = null;
        else {
            result = new ArrayList();
            try {
                while (cursor.moveToNext()) {
                    result.add(new AccountRecord(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    public void addListener(IndexCallback listener) {
        // Duplicates, by equals, are ignored.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(IndexCallback listener) {
        // Removes the first equal entry; an absent listener is ignored.
        if (!listeners.isEmpty()) listeners.remove(listener);
    }
}
