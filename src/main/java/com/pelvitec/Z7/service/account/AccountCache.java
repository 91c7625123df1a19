/*
 * Keeps an in-memory map of one client's accounts, loaded lazily from the accounts content
 * provider on first use and rebuilt by reloadAccounts. createAccount picks an id and parks the new
 * account in a pending map until addAccount stores it through saveAccount, caches it and
 * broadcasts an added intent. deleteAccount reverses all of this: it removes the account from both
 * maps, its provider row and its preferences, then notifies listeners and disconnects it. Every
 * map access goes through one ReentrantLock, so nested calls from locked methods are allowed.
 * matchesAccount compares a feed entry against the cached accounts, and a separate map caches
 * connector settings by list key.
 */
package com.pelvitec.Z7.service.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.ButtonStateHelper;
import com.pelvitec.Z7.service.EngineBridge;
import com.pelvitec.Z7.service.IntentSender;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.servicebundle.ping.PingUtils;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ConnectorData;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.util.FeedEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

public class AccountCache implements ItemLookup {

    private ItemFactory itemFactory;

    private final EngineBridge dispatcher;

    private final IntentSender broadcaster;

    private AccountManager accountManager;

    private final int clientId;

    private ReentrantLock lock;

    /**
     * Cached accounts keyed by their account id as an Integer; holds only accounts that were
     * loaded from or written to the provider.
     */
    private final Map accountsById;

    /**
     * Accounts that createAccount has handed out but addAccount has not stored yet, keyed by
     * account id; createAccount consults it so two unsaved accounts do not get the same id.
     */
    private final Map pendingAccounts;

    private final Context context;

    /**
     * Projection for the account query; loadAccounts reads columns by position, so reordering this
     * array changes which column feeds each createItem argument (for example index 17 is
     * account_id and index 20 is _id).
     */
    private static final String cv[] = {"name", "allow_pwd_save", "user_name", "password", "endpoint",
            "email", "enterprise", "status", "name_id", "scope", "url", "last_sync",
            "isp_server_id", "mode", "do_certs", "is_expired", "is_exclusive",
            "account_id", "service_states", "needs_pwd_save", "_id", "provision_name", "client_id", "am_type", "am_name" };

    /**
     * Set once a query has run without an exception, even when it returned no rows, so later reads
     * skip the provider; reloadAccounts clears it to force a new query.
     */
    private boolean loaded = false;

    public AccountCache(int clientId, Context context, IntentSender broadcaster,
                        EngineBridge dispatcher, ItemFactory itemFactory) {
        this.clientId = clientId;
        this.broadcaster = broadcaster;
        this.context = context;
        this.dispatcher = dispatcher;
        accountManager = AccountManager.get(this.context);
        lock = new ReentrantLock();
        accountsById = new HashMap();
        pendingAccounts = new HashMap();

        this.itemFactory = itemFactory;
    }

    /**
     * Reads the map size without taking the lock or triggering loadAccounts, so it counts 0 until
     * something has loaded the accounts.
     */
    public int getAccountCount() {
        return accountsById.size();
    }

    /**
     * Filters the result of getAllAccounts, which loads the cache if needed, keeping only accounts
     * whose status equals 6; the returned list is a new one that callers may change.
     */
    public Collection getActiveAccounts()
    {
        lock.lock();
        ArrayList activeAccounts = new ArrayList();
        try {
            for (Z7Account account : (Collection<Z7Account>) getAllAccounts()) {
                if (account.status == 6) {
                    activeAccounts.add(account);
                }
            }
        } finally {
            lock.unlock();
        }

        return activeAccounts;
    }

    public Collection getAccounts() {
        return getAllAccounts();
    }

    /**
     * Loads on first use and returns a snapshot copy of the cached values, so callers can iterate
     * without holding the lock while other threads add or remove accounts.
     */
    public Collection getAllAccounts() {
        lock.lock();
        try {
            loadAccounts();
            return new ArrayList(accountsById.values());
        } finally {
            lock.unlock();
        }
    }

    public void loadAccounts(){
        lock.lock();
        try {
            // Queries only rows whose client_id equals this cache's clientId.
            if(!loaded) {
                Cursor cursor = context.getContentResolver()
                        .query(Accounts.accountsUri, cv,
                                "client_id=?", new String[]{String.valueOf(clientId)},
                                null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            // Builds each account from the projected columns by position; only
                            // am_type and am_name are looked up by name, so those two throw if the
                            // provider lacks them.
                            Z7Account account = itemFactory.createItem(
                                    cursor.getString(0),
                                    cursor.getInt(17),
                                    cursor.getInt(20),
                                    cursor.getInt(1) == 1,
                                    cursor.getInt(19) == 1,
                                    cursor.getString(2),
                                    cursor.getString(3),
                                    new TransportAddress(cursor.getString(4)), // endpoint
                                    cursor.getString(5),
                                    cursor.getString(6),
                                    (byte) cursor.getInt(7),
                                    cursor.getString(8),
                                    cursor.getInt(9),
                                    cursor.getString(10),
                                    cursor.getInt(11),
                                    cursor.getInt(12),
                                    cursor.getInt(13),
                                    cursor.getInt(14) == 1,
                                    cursor.getInt(16) == 1,
                                    cursor.getString(21),
                                    cursor.getInt(22),      //client id
                                    cursor.getString(cursor.getColumnIndexOrThrow("am_type")),
                                    cursor.getString(cursor.getColumnIndexOrThrow("am_name")));

                            // Service states are stored as a blob in the service_states column
                            // (index 18) and are restored after construction.
                            account.deserializeServiceStates(cursor.getBlob(18));
                            cacheAccount(account);

                        } while (cursor.moveToNext());

                    } else {
                        Z7Logger.finest("SystemDataCache", "no accounts found");
                    }
                    // Reached only when no exception occurred; a failure while reading leaves
                    // loaded false, so the next call queries again, and accounts cached before the
                    // failure stay in the map.
                    loaded = true;
                } catch (Exception e) {
                    // Any failure while building accounts is logged and swallowed, and the cursor
                    // is closed in the finally block either way.
                    Z7Logger.severe("SystemDataCache", "Failed to get account" + cursor, e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void clearAccounts() {
        lock.lock();
        try {
            accountsById.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Holds the lock across clear, flag reset and load so no reader sees the empty map in between;
     * the reentrant lock lets clearAccounts and loadAccounts take it again.
     */
    public void reloadAccounts() {
        lock.lock();
        try {
            clearAccounts();
            loaded = false;
            loadAccounts();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Z7Account getItemById(int accountId) {
        lock.lock();
        try {
            Z7Account account = (Z7Account) accountsById.get(accountId);
            if (account == null) {
                return null;
            }
            // Accounts for which isNotRemoving is false are hidden from lookups by id even though
            // they are still in the map.
            if (account.isNotRemoving()) {
                return account;
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Uses the source's next account id when it is below 255; otherwise it scans upward from 1 for
     * the lowest id free in the cache, then skips ids used by cached or pending accounts. Example:
     * cached ids 1 and 2 and a pending 3 give id 4. The result is always registered as pending.
     */
    public synchronized Z7Account createAccount(ClientContext sourceId, int protocol){

        /*
         * Check that account identifier is within range, otherwise
         * look for a free one.
         */
        int accountId = sourceId.getNextAccountId();
        // Only ids of 255 or more trigger the search; an id below 255 is used as is.
        if (accountId >= 255) {
            accountId = 0;
            lock.lock();
            try {
                // This first scan checks the cache only; pending accounts are checked in the next
                // step.
                do {
                    accountId = accountId + 1;
                } while (accountsById.get(Integer.valueOf(accountId)) != null);

                /*
                 * Check if we've gone out of range
                 */
                if (accountId >= 255) {
                    Z7Logger.severe("SystemDataCache", "Could not find valid account identifier, using invalid id " + accountId);
                }

                /*
                 * Check if pending (not inserted to DB yet, but valid) accounts have
                 * including this id.
                 */
                if (pendingAccounts.get(Integer.valueOf(accountId)) != null) {
                    // Once a pending account holds the id, this loop advances until the id is free
                    // in both maps.
                    do {
                        accountId = accountId + 1;
                    } while (pendingAccounts.get(Integer.valueOf(accountId)) != null
                            || accountsById.get(Integer.valueOf(accountId)) != null);
                }

                /*
                 * Check if we've gone out of range
                 */
                if (accountId >= 255) {
                    Z7Logger.severe("SystemDataCache", "Could not find valid account identifier, using invalid id " + accountId);
                }
            } finally {
                lock.unlock();
            }
        }

        // The new account carries clientId as given to this cache, and the protocol passed in.
        Z7Account account = itemFactory.createItem(true, accountId, clientId, protocol);
        lock.lock();
        try {
            pendingAccounts.put(Integer.valueOf(accountId), account);
        } finally {
            lock.unlock();
        }
        return account;
    }

    /**
     * Moves an account from pending to stored: it drops the pending entry, writes the row, caches
     * the account and broadcasts ACCOUNT_ADDED with id, user name, isp and, for isMyLifeType
     * accounts, the isp type. A save failure returns -1 and is raised here so the catch block can
     * handle it.
     */
    public void addAccount(Z7Account acc) {
        Z7Logger.finest("SystemDataCache", "addAccount " + acc);
        try {
            lock.lock();
            try {
                // Removed before saving so that a failed save, handled by deleteAccount, leaves no
                // pending entry behind.
                pendingAccounts.remove(Integer.valueOf(acc.accountId));
            } finally {
                lock.unlock();
            }
            if (saveAccount(acc) == -1) {
                throw new IllegalStateException("Account could not be stored");
            }
            cacheAccount(acc);
            Intent intent = new Intent("com.valrevio.Z7.ACCOUNT_ADDED");
            intent.putExtra("account_id", acc.accountId);
            intent.putExtra("account_name", acc.username);
            intent.putExtra("isp", acc.isp);
            if(acc.isMyLifeType()){
                intent.putExtra("isp_type", ButtonStateHelper.forIsp(acc.isp).ispType);
            }
            broadcaster.send(intent, clientId);
        } catch (Exception e) {
            // Any failure, including one from the broadcast, resets the service state and runs the
            // full deleteAccount path, which also sends ACCOUNT_REMOVED.
            Z7Logger.severe("SystemDataCache", "Not able to save account ", e);
            acc.resetServiceState();
            deleteAccount(acc);
        }
    }


    private void cacheAccount(Z7Account acc) {
        Z7Logger.finest("SystemDataCache","account added " + acc.nickname + " ,id:" + acc.accountId + "," + acc.providerId);
        lock.lock();
        try {
            accountsById.put(acc.accountId, acc);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Appends " 2", " 3" and so on to the original nickname until no cached account with the same
     * isp uses it. Example: with "Work" and "Work 2" taken, the result is "Work 3".
     */
    public void makeNameUnique(Z7Account account) {
        String nickname = account.nickname;
        int index = 2;
        while (hasAccountNamed(nickname, account.isp)) {
            nickname = account.nickname + " " + index;
            index++;
        }
        account.nickname = nickname;
    }

    boolean hasAccountNamed(String nickname, String isp) {
        lock.lock();
        try {
            Iterator iterator = accountsById.values().iterator();
            while (iterator.hasNext()) {
                Z7Account account = (Z7Account) iterator.next();
                // Accounts with status 5 do not count as holding a name; nickname must be non-null
                // because equals is called on it.
                if (nickname.equals(account.nickname) && isp.equals(account.isp) && account.status != 5) {
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the account from both maps, deletes its provider row when it has one, and clears its
     * account preferences. It then broadcasts ACCOUNT_REMOVED, dispatches the removed callback to
     * the account's source, and finally disconnects the account and stops listening.
     */
    public void deleteAccount(Z7Account acc) {
        Z7Logger.fine("SystemDataCache", "[SDC] Deleting account " + acc);
        lock.lock();
        try {
            accountsById.remove(Integer.valueOf(acc.accountId));
            pendingAccounts.remove(Integer.valueOf(acc.accountId));
        } finally {
            lock.unlock();
        }

        // providerId -1 means the account was never written, so there is no row to delete.
        if(acc.providerId != -1){
            Uri uri = ContentUris.withAppendedId(Accounts.accountsUri, acc.providerId);
            context.getContentResolver().delete(uri, null, null);
        }

        // Clears every preference stored for this account id and client.
        PreferencesFactory.getAccountPreferences(context, acc.accountId, clientId)
                .newEditor().clear().commit();

        Z7Logger.finest("SystemDataCache", "account removed");

        Intent intent = new Intent("com.valrevio.Z7.ACCOUNT_REMOVED");
        intent.putExtra("account_id", acc.accountId);
        intent.putExtra("account_name", acc.username);
        intent.putExtra("isp", acc.isp);
        if(acc.isMyLifeType()) {
            ButtonStateHelper ispInfo = ButtonStateHelper.forIsp(acc.isp);
            intent.putExtra("isp_type", ispInfo.ispType);
            // Only isps whose helper key equals "mylife", ignoring case, also call
            // PingUtils.requestObliterate.
            if("mylife".equalsIgnoreCase(ispInfo.key)){
                PingUtils.requestObliterate(context);
            }
        }

        Account am = acc.getAccount();
        if(am != null){
            intent.putExtra("am_account_name" ,am.name);
            intent.putExtra("am_account_type" ,am.type);
        }

        broadcaster.send(intent, clientId);

        // The engine is told as well as broadcast listeners; the callback carries the account id
        // and goes to the account's source id.
        dispatcher.dispatch(dispatcher.createCallback(CallbackType.Z7_CALLBACK_ACCOUNT_REMOVED
                .getCode(), acc.accountId), acc.getSourceId());

        // Disconnect and stopListening run last, after every notification has been sent.
        acc.getConnection().disconnect(true);
        acc.stopListening();
    }

    @Override
    public void putItem(Z7Account item) {
        // Only accounts that already have a provider row are saved, so putItem never inserts;
        // failures are logged and not rethrown.
        if (item.providerId != -1) {
            Z7Logger.fine("SystemDataCache", "Updating account " + item + " data");
            try {
                saveAccount(item);
            } catch (Exception e) {
                Z7Logger.severe("SystemDataCache", "[SystemDataCache.updateAccount]", e);
            }
        }
    }

    /**
     * Checks whether one of the stored accounts matches the account
     * described by the given feed entry.
     *
     * @param feed		The FeedEntry describing the account we are looking for
     * @return	true if a stored account matches, false otherwise
     */
    public boolean matchesAccount(FeedEntry feed) {
        // User name, sync key and model are lowercased for comparison; feed values that are
        // missing default to "" or -1.
        String acctName = feed.getString(20, "").toLowerCase();
        int flags = feed.getInt(10, -1);
        String MACAdress = feed.getString(24, "").toLowerCase();
        String modelName = feed.getString(38, "").toLowerCase();
        String enterprise = feed.getString(49);
        String fromAddr = feed.getString(12, "");
        List attachments = feed.getListValue(46);
        // Loads the cache if needed and works on a snapshot copy.
        Collection acctList = getAllAccounts();
        try {
            // Taken from field 34 of the first attachment, or -1 when there is no attachment.
            int syncInterval = (attachments == null || attachments.isEmpty()) ? -1 : ((FeedEntry)attachments.iterator().next()).getInt(34, -1);
            for (Z7Account acc : (Collection<Z7Account>)acctList) {
                // Accounts with status 5 are never matched.
                if (acc.status == 5) {
                    continue;
                }
                if (Z7Logger.isLoggable(Level.FINE))
                    Z7Logger.log(Level.FINE, "SystemDataCache", "Old A enterprise "+acc.displayName+" username:"+acc.username+" logo:"+acc.isp);
                // Kinds 3 and 8 are treated as matching each other
                if (acc.kind != flags &&
                        (flags == 8 ? acc.kind != 3 : flags != 3 || acc.kind != 8))
                    continue;
                // When the user names differ, the account can still match through the sync key,
                // the isp rule or the email address; when they are equal, any of five further
                // checks can confirm the match.
                String acctUsername = acc.username.toLowerCase();
                if (!acctUsername.equals(acctName))
                {
                    // A matching sync key alone is not enough; the user names must also agree,
                    // either in full when both contain '@' or with the domains stripped.
                    if (!TextUtils.isEmpty(acc.syncKey) && acc.syncKey.toLowerCase().equals(MACAdress))
                    {
                        //username will be in format loginName@domain but may have no domain specified
                        String storedUsername;
                        String newUsername;
                        if ( (acctUsername.indexOf('@') > 0) && (acctName.indexOf('@') > 0) ) {
                            storedUsername = acctUsername;
                            newUsername = acctName;
                        }
                        else {
                            //if only one or none has @ compare the names without domain
                            storedUsername = stripDomain(acctUsername);
                            newUsername = stripDomain(acctName);
                        }
                        if (storedUsername.equals(newUsername))
                            return true;
                    }
                    // This rule applies only when the feed has no sync key or model and its
                    // enterprise string equals the account's isp exactly, case included.
                    if ( !TextUtils.isEmpty(acc.isp) && acc.isp.equals(enterprise) &&
                            TextUtils.isEmpty(MACAdress) && TextUtils.isEmpty(modelName)) {
                        //userNames match after strip form see if it is gmail or yahoo and allow if yes
                        if( stripDomain(acctUsername).equals(stripDomain(acctName)) ) {
                        	// For the isp "gmail", equal user names without their domains are
                        	// enough.
                        	if( acc.isp.equals("gmail") )
                        		return true;
                        	else if( acc.isp.equals("yahoo") ) {
                        		if ( acctUsername.indexOf('@') >= 0 && acctName.indexOf('@') >= 0)
                        		{
                        			if ( acctUsername.indexOf("yahoo.") > 0 && acctName.indexOf("yahoo.") > 0
                        				&& acctUsername.indexOf("yahoo.cn") < 0 && acctName.indexOf("yahoo.cn") < 0)
                        				return true;
                        		}
                        		//one or both do not have an @ anywhere
                        		else
                        		{ //check if either has yahoo.
                        			// When at least one name has no '@', one "yahoo." occurrence
                        			// in either name is enough, still excluding "yahoo.cn".
                        			if ( (acctUsername.indexOf("yahoo.") > 0 || acctName.indexOf("yahoo.") > 0)
                        				&& acctUsername.indexOf("yahoo.cn") < 0 && acctName.indexOf("yahoo.cn") < 0)
                        				return true;
                        		}
                        	}
                        }
                    }
                    //If we have no guid and no model but the emails match it is the same account.
                    if (TextUtils.isEmpty(MACAdress) && TextUtils.isEmpty(modelName) && !TextUtils.isEmpty(acc.email)) {
                        // The email address is compared exactly, without lowercasing.
                        if (acc.email.equals(fromAddr))
                            return true;
                    }
                }
                else
                {
                    // With equal user names, a non-empty feed sync key that equals the account's
                    // sync key, ignoring case, is a match.
                    if (!"".equals(MACAdress) && !TextUtils.isEmpty(acc.syncKey)) {
                        if (acc.syncKey.toLowerCase().equals(MACAdress))
                            return true;
                    }
                    // Without a sync key, an account whose display name equals the feed model,
                    // ignoring case, matches unless the display name contains "isp".
                    if (!"".equals(modelName) && "".equals(MACAdress) && !TextUtils.isEmpty(acc.displayName))
                    {
                        if (  acc.displayName.toLowerCase().equals(modelName)
                                && acc.displayName.toLowerCase().indexOf("isp") == -1)
                            return true;
                    }
                    // An account sync interval of -1 never matches; otherwise it must equal the
                    // value from the first attachment.
                    if (acc.syncInterval != -1 && "".equals(MACAdress) && acc.syncInterval == syncInterval)
                    {
                        return true;
                    }
                    // Without a sync key or model, an exact isp match with the enterprise string
                    // is enough.
                    if (!TextUtils.isEmpty(acc.isp) && "".equals(MACAdress) && "".equals(modelName)) {
                        if (acc.isp.equals(enterprise))
                            return true;
                    }
                    // An exact email match is checked last and applies even when a sync key or
                    // model is present.
                    if (!TextUtils.isEmpty(acc.email) && acc.email.equals(fromAddr))
                    {
                        return true;
                    }
                }
            }
        }
        catch (Exception e){
            // Any exception ends the whole search with false, even if later accounts could have
            // matched.
            Z7Logger.severe("SystemDataCache", "Failed to get account", e);
        }
        return false;
    }

    private String stripDomain(String username) {
        int offSet = username.indexOf('@');
        if (offSet <= 0)
            return username;

        return username.substring(0,offSet);
    }

    /**
     * Keys are Lists, so lookups use the list's content-based equals and hashCode: a new list with
     * the same elements finds the stored response. This map is not guarded by the lock.
     */
    public void cacheSettings(List key, ConnectorData response) {
        settingsCache.put(key, response);
    }

    private HashMap settingsCache = new HashMap();

    /**
     * A null key returns null before the map is consulted.
     */
    public ConnectorData getCachedSettings(List key) {
        if (key == null)
            return null;
        return (ConnectorData) settingsCache.get(key);
    }

    /**
     * Updates service states from outside sources for every cached account except those with
     * status 5; the snapshot from getAllAccounts lets this loop run without holding the lock.
     */
    public synchronized void refreshAccounts() {
        Collection accounts = getAllAccounts();
        for (Z7Account acc : (Collection<Z7Account>)accounts) {
            if (acc.status != 5) {
                acc.updateServiceStatesFromExternal();
            }
        }
    }

    @Override
    public Z7Account getItemByType(byte accountType) {
        lock.lock();
        try {
        // The byte is boxed to an Integer and used as an account id, so a cached account is found
        // before a pending one with the same id.
        Z7Account account = (Z7Account) accountsById.get(Integer.valueOf(accountType));
        if(account == null){
            account = (Z7Account) pendingAccounts.get(Integer.valueOf(accountType));
        }
        return account;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Writes the account's fields to the provider and returns the row id: it inserts when
     * providerId is -1 and otherwise updates the row with that _id. Any exception, including a
     * failed insert, returns -1, which addAccount treats as failure.
     */
    public int saveAccount(Z7Account account){
        Z7Logger.fine("SystemDataCache", "Update Account:" + account);
        int value = -1;
        try {
            ContentValues cv = new ContentValues();
            cv.put("status", account.status);
            cv.put("name", account.nickname);
            cv.put("account_id", account.accountId);
            cv.put("email", account.email);
            cv.put("endpoint", account.getConnectionInfo().getEndpoint().toString());
            cv.put("name_id", account.isp);
            cv.put("provision_name", account.serverName);
            cv.put("user_name", account.username);
            cv.put("needs_pwd_save", account.rememberPassword);
            cv.put("allow_pwd_save", account.pushEnabled);
            // The password is written only when pushEnabled is true, the value also stored in
            // allow_pwd_save; otherwise an empty string is written.
            cv.put("password", account.pushEnabled ? account.getEncryptedPassword() : "");
            cv.put("scope", account.kind);
            cv.put("url", account.syncKey);
            cv.put("isp_server_id", account.syncInterval);
            cv.put("mode", account.securityType);
            cv.put("do_certs", account.ignoreCert);
            cv.put("is_exclusive", account.isSyncEnabled());
            cv.put("enterprise", account.displayName);
            cv.put("service_states", account.serializeServiceStates());
            cv.put("client_id", account.getSourceId());
            cv.put("am_type", account.accountType);
            cv.put("am_name", account.accountName);

            ContentResolver cr = context.getContentResolver();
            // The new row id is parsed from the last path segment of the returned Uri and stored
            // in providerId, so later saves take the update branch.
            if(account.providerId == -1){
                //Insert
                Uri result = cr.insert(Accounts.accountsUri, cv);
                Z7Logger.info("SystemDataCache", "New settings item added:" + result + " " + "DATA:" + result.getLastPathSegment());
                value = Integer.parseInt(result.getLastPathSegment());
                account.providerId = value;
            }else{
                // An update count other than 1 is only logged; the method still returns providerId
                // as success.
                value = cr.update(Accounts.accountsUri, cv, "_ID=" + account.providerId, null);
                Z7Logger.info("SystemDataCache", "Sync item update.");
                if(value != 1){
                    Z7Logger.severe("SystemDataCache", "!Error updating record " + account.providerId);
                }
                value = account.providerId;
            }

        } catch (Exception e) {
            Z7Logger.severe("SystemDataCache", "Failed to store Account " + account.providerId , e);
            return -1;
        }
        return value;
    }
    
}
