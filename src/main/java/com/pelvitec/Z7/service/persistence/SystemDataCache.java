/*
 * Keeps an in-memory map of one client's accounts, loaded lazily from the accounts content
 * provider, and writes account changes back to it. getAccounts triggers the one-time load.
 * createAccount hands out temporary accounts, held in a separate provisioning map until addAccount
 * stores them, moves them to the active map and broadcasts the addition. deleteAccount reverses
 * this: it drops both map entries, deletes the provider row and per-account preferences,
 * broadcasts and dispatches a callback, then disconnects. Both maps and the loaded flag are
 * guarded by one reentrant lock, so locked methods can call each other; the class also matches
 * connector settings against existing accounts and caches responses keyed by query lists.
 */
package com.pelvitec.Z7.service.persistence;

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

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.content.Z7ImContent;
import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.EventBroadcaster;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.servicebundle.ping.PingServiceCommons;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.Z7GACResponse;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.util.IntArrayMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

/**
 * The system data cache. Caches the Z7 accounts of a client and keeps them
 * in sync with the accounts content provider.
 */
public class SystemDataCache implements AccountsCache
{
    /**
     * Column order is relied on: initializeAccountList reads most fields by position, so index 0
     * is name, 17 account_id, 18 the service_states blob, 20 the row _id and 22 client_id.
     * Inserting or reordering entries here shifts those reads; only am_type and am_name are looked
     * up by name.
     */
    private static final String[] ACCOUNT_PROJECTION =
        new String[] { "name", "allow_pwd_save", "user_name", "password",
            "endpoint", "email", "enterprise", "status", "name_id", "scope",
            "url", "last_sync", "isp_server_id", "mode", "do_certs",
            "is_expired", "is_exclusive", "account_id", "service_states",
            "needs_pwd_save", "_id", "provision_name", "client_id",
            "am_type", "am_name"};

    /** The account list lock. */
    private ReentrantLock m_accountListLock;

    /** The context. */
    private final Context m_androidContext;

    /** The accounts list. */
    private final Map<Integer, Z7Account> m_accountsList;

    private final CallbackHandler m_callbackHandler;

    private final EventBroadcaster m_broadcaster;

    private AccountFactory m_accountFactory;
    /**
     * Accounts returned by createAccount that are not stored yet, keyed in the same id space as
     * m_accountsList so that new ids avoid both maps; entries leave through addAccount or
     * deleteAccount.
     */
    private final Map<Integer, Z7Account> m_inProvisioningAccountList;

    private final int m_clientId;

    private AccountManager mAccountManager;

    /**
     * Set once a load from the provider finishes without throwing and cleared only by
     * resetAccountList, so later getAccounts calls reuse the map instead of querying again.
     */
    private boolean m_accountListInitialized = false;

    
    /**
     * Creates an Z7 system data cache instance.
     * 
     * @param clientId
     *            The client identifier.
     * @param context
     *            The Android context.
     * @param broadcaster
     *            The event broadcaster.
     * @param callbackHandler
     *            The callback handler.
     * @param af
     *            The account factory.
     */
    public SystemDataCache(int clientId, Context context, EventBroadcaster broadcaster, CallbackHandler callbackHandler, AccountFactory af)
    {
        m_clientId = clientId;
        m_broadcaster = broadcaster;
        m_androidContext = context;
        m_callbackHandler = callbackHandler;
        // The constructor only stores collaborators and creates empty maps; nothing is read from
        // the provider until initializeAccountList runs.
        mAccountManager = AccountManager.get(m_androidContext);

        m_accountListLock = new ReentrantLock();
        m_accountsList = new HashMap<Integer, Z7Account>();
        m_inProvisioningAccountList = new HashMap<Integer, Z7Account>();
        m_accountFactory = af;
    }

    /**
     * Lets each cached account release its own resources while the lock is held; the maps
     * themselves stay populated.
     */
    public void onDestroy()
    {
        //data cleanup
        if (m_accountListLock != null) {
            m_accountListLock.lock();
            try {
                if (m_accountsList != null) {
                    Collection<Z7Account> accounts = m_accountsList.values();
                    for (Z7Account acc : accounts) {
                        acc.onDestroy();
                    }
                }
            } finally {
                m_accountListLock.unlock();
            }
        }
    }

    public int getAccountsCount() {
        return m_accountsList.size();
    }
    
    /**
     * getAccounts may trigger the first load, and taking the lock again inside it works because
     * the lock is reentrant; accounts whose status is 6 are copied into a new list.
     */
    public Collection<Z7Account> getExpiredAccounts()
    {
        m_accountListLock.lock();
        ArrayList<Z7Account> expiredAccount = new ArrayList<Z7Account>();
        try {
            Collection<Z7Account> allAccounts = getAccounts();
            for (Z7Account acc: allAccounts) {
                if (acc.m_accountStatus == 6) {
                    expiredAccount.add(acc);
                }
            }
        }
        finally {
            m_accountListLock.unlock();
        }
        return expiredAccount;
    }
    
    /**
     * Returns a copy of the values, so callers can iterate after the lock is released without
     * seeing later additions or removals.
     */
    public Collection<Z7Account> getAccounts() {
        m_accountListLock.lock();
        try {
            initializeAccountList();
            return new ArrayList<Z7Account>(m_accountsList.values());
        }
        finally {
            m_accountListLock.unlock();
        }
    }

    /**
     * Loads every provider row whose client_id equals this cache's client id, builds one account
     * per row through the factory and puts it in the active map under its account id.
     */
    public void initializeAccountList()
    {
        m_accountListLock.lock();
        try {
            if (m_accountListInitialized) {
                return;
            }

            Cursor c = m_androidContext.getContentResolver().query(Z7Content.Accounts.CONTENT_URI, ACCOUNT_PROJECTION, "client_id=?",
                            new String[] { String.valueOf(m_clientId) }, null);
            try {
                if (c != null && c.moveToFirst()) {
                    do {
                        Z7Account account = m_accountFactory.getAccount(c.getString(0),
                            c.getInt(17), c.getInt(20), c.getInt(1) == 1,
                            c.getInt(19) == 1, c.getString(2), c.getString(3),
                            new Z7TransportAddress(c.getString(4)), c.getString(5),
                            c.getString(6), (byte) c.getInt(7), c.getString(8),
                            c.getInt(9), c.getString(10), c.getInt(11), c.getInt(12),
                            c.getInt(13), c.getInt(14) == 1, c.getInt(16) == 1,
                            c.getString(21), c.getInt(22),
                            c.getString(c.getColumnIndexOrThrow("am_type")),
                            c.getString(c.getColumnIndexOrThrow("am_name"))); 
                        // Service states are restored from the raw blob column after the account
                        // object exists.
                        account.createServiceStates(c.getBlob(18));
                        addAccountLocally(account);
                    } while (c.moveToNext());
                } else {
                    Z7Logger.v("SystemDataCache", "no accounts found");
                }
                // Reached both after reading rows and for an empty or null cursor, so a client
                // with no accounts counts as loaded. If a row throws, the flag stays false and the
                // next call queries again; accounts added before the failure remain, and put
                // replaces them by id on the retry.
                m_accountListInitialized = true;
            } catch (Exception e) {
                Z7Logger
                    .e("SystemDataCache", "Failed to get account" + c, e);
            } finally {
                // The cursor is closed whether the load succeeded or failed.
                if (c != null) {
                    c.close();
                }
            }
        }
        finally {
            m_accountListLock.unlock();
        }
    }

    /**
     * Clear the accounts list synchronized
     */
    public void clearAccountsList()
    {
        // Empties only the active map; the loaded flag stays set, so getAccounts returns nothing
        // until resetAccountList reloads, and provisioning entries are kept.
        m_accountListLock.lock();
        try {
            m_accountsList.clear();
        } finally {
            m_accountListLock.unlock();
        }
    }

    /**
     * Reset the account list synchronized
     */
    public void resetAccountList()
    {
        // The lock is held across the clear, the flag reset and the reload, so no other thread
        // sees the empty map in between; the nested calls relock the same reentrant lock.
        m_accountListLock.lock();
        try {
            clearAccountsList();
            m_accountListInitialized = false;
            initializeAccountList();
        } finally {
            m_accountListLock.unlock();
        }
    }
    
    /**
     * Looks only at stored accounts, not provisioning ones, and returns null for an entry whose
     * isValid is false.
     */
    @Override
    public Z7Account getAccountById(int accountId)
    {
        m_accountListLock.lock();
        try {
            Z7Account account = m_accountsList.get(accountId);
            return account == null ? null : (account.isValid() ? account : null);
        }
        finally {
            m_accountListLock.unlock();
        }
    }

    /**
     * Uses the id proposed by the client context unless it is 255 or more, in which case it
     * searches for a free one. The temporary account is put in the provisioning map before it is
     * returned, so getAnyAccountById can find it.
     */
    public synchronized Z7Account createAccount(ClientContext inContext, int scope) {
    	int id = inContext.getNextAccountId();
        if (id >= 255) {
            id = 0;
            m_accountListLock.lock();
            try {
                // The pre-increment starts the search at 1. Example: with active ids 1 and 2 and
                // provisioning id 3, the first loop stops at 3 and the second loop advances to 4.
                while (m_accountsList.get(++id) != null) {
                    // Intentionally empty
                }
                if (id >= 255) {
                    // The id is still used after this is logged.
                    Z7Logger.e("SystemDataCache", 
                            "Could not find valid account identifier, using invalid id " + id);
                }
                while (m_inProvisioningAccountList.get(id) != null) {
                    id++;
                }
                if (id >= 255) {
                    Z7Logger.e("SystemDataCache", 
                            "Could not find valid account identifier, using invalid id " + id);
                }
            }
            finally {
                m_accountListLock.unlock();
            }
        }
        Z7Account account = m_accountFactory.getTempAccount(true, id, m_clientId, scope);
        m_accountListLock.lock();
        try {
            m_inProvisioningAccountList.put(id, account);
        } finally {
            m_accountListLock.unlock();
        }
        return account;
    }

    /**
     * Moves a provisioned account into the stored set. saveOrUpdateDbAccount swallows its own
     * exceptions and returns -1 without setting the record id, so the -1 check turns a failed
     * insert into an exception that reaches the cleanup below.
     */
    public void addAccount(final Z7Account account)
    {
        Z7Logger.v("SystemDataCache", "addAccount " + account);
        try {
            m_accountListLock.lock();
            try {
                m_inProvisioningAccountList.remove(account.m_id);
            } finally {
                m_accountListLock.unlock();
            }
            saveOrUpdateDbAccount(account);
            if (account.m_recordId == -1) {
                throw new IllegalStateException("Account not stored");
            }
            addAccountLocally(account);
            
            // The broadcast carries the account id, username and logo id; IM-scope accounts also
            // carry the provider id looked up by logo id.
            Intent in = new Intent("com.valrevio.Z7.ACCOUNT_ADDED");
            in.putExtra("account_id", account.m_id);
            in.putExtra("account_name", account.m_username);
            in.putExtra("isp", account.m_logoId);
            if (account.isIMScope()) {
                in.putExtra("isp_type", Z7ImContent.ImProviders.get(
                        account.m_logoId).id);
            }
            m_broadcaster.broadcastEvent(in, m_clientId);
        } catch (Exception e) {
            // Any failure, including one in the broadcast, deletes the account's data and runs
            // deleteAccount, which in turn broadcasts a removal.
            Z7Logger.e("SystemDataCache", "Not able to save account ", e);
            account.deleteAccountData();
            deleteAccount(account);
        }
    }

    /**
     * put replaces any entry that has the same account id.
     */
    private void addAccountLocally(Z7Account a) {
        Z7Logger.v("SystemDataCache",
                "account added " + a.m_name + " ,id:" + a.m_id + ","+ a.m_recordId );
        m_accountListLock.lock();
        try {
            m_accountsList.put(a.m_id, a);
        }
        finally {
            m_accountListLock.unlock();
        }
    }

    /**
     * Appends a counter starting at 2 until no account with the same logo id uses the name.
     * Example: with "Work" and "Work 2" taken, the result is "Work 3".
     */
    public void makeUniqueAccountName(Z7Account account){
        String tempName = account.m_name;
        int i = 2;
        while( isNameExist(tempName, account.m_logoId))
            tempName = account.m_name + " " + (i++);
        account.m_name = tempName;
    }

    /**
     * Name and logo id are compared case-sensitively; accounts in status 5 are ignored, so their
     * names can be reused.
     */
    boolean isNameExist( String name, String logoId){
        m_accountListLock.lock();
        try {
            for( Z7Account a : m_accountsList.values()  )
                if( name.equals(a.m_name) && logoId.equals(a.m_logoId) && a.m_accountStatus != 5 )
                    return true;
            return false;
        }
        finally {
            m_accountListLock.unlock();
        }
    }

    /**
     * Removes the account from both maps first, then from storage and preferences, then notifies
     * listeners, and disconnects last.
     */
    public void deleteAccount(Z7Account account)
    {
        Z7Logger.d("SystemDataCache", "[SDC] Deleting account " + account);
        m_accountListLock.lock();
        try {
            m_accountsList.remove(account.m_id);
            m_inProvisioningAccountList.remove(account.m_id);
        } finally {
            m_accountListLock.unlock();
        }
        
        //delete content
        if (account.m_recordId != -1) {
            Uri uri =
                ContentUris.withAppendedId(Z7Content.Accounts.CONTENT_URI, account.m_recordId);
            m_androidContext.getContentResolver().delete(uri, null, null);
        }
        // Per-account preferences are keyed by account id and client id; clearing them removes the
        // account's settings along with its row.
        Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(m_androidContext,
                account.m_id, m_clientId).edit().clear().commit();
        Z7Logger.v("SystemDataCache", "account removed");
        Intent in = new Intent("com.valrevio.Z7.ACCOUNT_REMOVED");
        in.putExtra("account_id", account.m_id);
        in.putExtra("account_name", account.m_username);
        in.putExtra("isp", account.m_logoId);
        if (account.isIMScope()) {
            Z7ImContent.ImProviders nImProv = Z7ImContent.ImProviders.get(account.m_logoId);
        	int imProvId = nImProv.id;
            in.putExtra("isp_type", imProvId);
            // For the IM provider whose name equals this literal (ignoring case), the ping central
            // service is also torn down.
            if ("mylife".equalsIgnoreCase(nImProv.name)) {
                PingServiceCommons.obliteratePingCentralService(m_androidContext);
            }
        }
        // The account-manager name and type are added only when the account is linked to such an
        // account.
        Account amAccount = account.getAccount();
        if (amAccount != null) {
            in.putExtra("am_account_name", amAccount.name);
            in.putExtra("am_account_type", amAccount.type);
        }
        m_broadcaster.broadcastEvent(in, m_clientId);

        // The callback goes to the account's own client id rather than to m_clientId.
        m_callbackHandler.dispatchCallback(m_callbackHandler.obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ACCOUNT_REMOVED.getEventId(), account.m_id),
        		account.getClientId());

        // notify client and disconnects endpoint
        account.getEndpointState().disconnect(false);
        // The endpoint disconnect and onAccountRemoved run after listeners have been told about
        // the removal.
        account.onAccountRemoved();
    }

    /**
     * Only accounts that are already stored are written; an account with record id -1 is skipped,
     * which leaves inserts to addAccount.
     */
    @Override
    public void updateAccount(Z7Account account)
    {
        if (account.m_recordId != -1) {
            Z7Logger.d("SystemDataCache", "Updating account " + account + " data");
            try {
                saveOrUpdateDbAccount(account);
            } catch (Exception e) {
                Z7Logger.e("SystemDataCache", "[SystemDataCache.updateAccount]", e);
            }
        }
    }

    public boolean isAccountProvisioned(IntArrayMap connector) {
        // Username, url and connector id are lowercased and compared with lowercased stored
        // values; logo id and email are compared exactly as given.
        String username = connector.getString(20, "").toLowerCase();
        int scope = connector.getInt(10,-1);
        String url = connector.getString(24, "").toLowerCase();
        String connectorId = connector.getString(38, "").toLowerCase();
        String logoId = connector.getString(49);
        String provEmail = connector.getString(12, "");
        // Only the first ISP server entry is used; its server id defaults to -1 when absent.
        List ispServers = connector.getList(46);
        Collection<Z7Account> accounts = getAccounts();
        try {
            int ispServerId = -1;
            if (ispServers != null) {
                IntArrayMap ism = (IntArrayMap) ispServers.iterator().next();
                ispServerId = ism.getInt(34, -1);
            }
            for(Z7Account oldA : accounts){
                // Accounts in status 5 never match.
                if (oldA.m_accountStatus != 5 ) {
                
                if( Z7Logger.isLoggable( Level.FINE ) )
                    Z7Logger.log(Level.FINE, "SystemDataCache", "Old A enterprise " + oldA.m_enterprise + " username:" + oldA.m_username + " logo:"+oldA.m_logoId);
                // scopes 8 and 3 are treated as matching each other
                if( oldA.m_scope == scope|| (scope == 8 && oldA.m_scope == 3)|| (scope == 3 && oldA.m_scope == 8)){
                    String oldUsername = oldA.m_username.toLowerCase();
                    // With the same username, the first rule that fits decides. An equal url
                    // matches. With an empty url, a connector id equal to the enterprise value
                    // matches unless that value contains "isp". A shared ISP server id matches.
                    // With an empty url and connector id, an equal logo id matches. Finally, an
                    // exactly equal email matches.
                    if( oldUsername.equals(username) ){                    
                        if (!"".equals(url) && !TextUtils.isEmpty(oldA.m_url) && oldA.m_url.toLowerCase().equals(url))
                            return  true;
                        else if (!"".equals(connectorId) && "".equals(url) && !TextUtils.isEmpty(oldA.m_enterprise) && oldA.m_enterprise.toLowerCase().equals(connectorId)
                                && oldA.m_enterprise.toLowerCase().indexOf("isp") == -1 )
                            return true;
                        else if (oldA.m_ispServerId != -1 && "".equals(url) && oldA.m_ispServerId == ispServerId) { 
                            return true; 
                        }
                        else if (!TextUtils.isEmpty(oldA.m_logoId) && "".equals(url) && "".equals(connectorId) && oldA.m_logoId.equals(logoId)) {
                            return true;
                        }
                        else if (!TextUtils.isEmpty(oldA.m_email) && oldA.m_email.equals(provEmail)) {
                            return true;
                        }
                    }else{
                        if (!TextUtils.isEmpty(oldA.m_url) && oldA.m_url.toLowerCase().equals(url)) {
                            String oldUserId;
                            String userId;
                            if ((oldUsername.indexOf('@') > 0) && (username.indexOf('@') > 0)) {
                                oldUserId = oldUsername;
                                userId = username;
                            } else {
                                oldUserId = getEmailAccount(oldUsername);
                                userId = getEmailAccount(username);
                            }
                            if (oldUserId.equals(userId)) {
                                return true;
                            }
                        }
                        
                        // With an empty url and connector id and the same logo id, equal local
                        // parts match for the first literal logo id. The second literal needs its
                        // domain marker in the usernames and excludes its ".cn" variant.
                        if (!TextUtils.isEmpty(oldA.m_logoId)) {
                            if (oldA.m_logoId.equals(logoId) && "".equals(url)  && "".equals(connectorId)) {
                                String oldEmailAcc = getEmailAccount(oldUsername);
                                String newEmailAcc = getEmailAccount(username);
                                if (oldEmailAcc.equals(newEmailAcc)) {
                                    if (oldA.m_logoId.equals("gmail")) 
                                        return true;
                                    else if (oldA.m_logoId.equals("yahoo")) {
                                        // When both usernames contain '@', both must contain the
                                        // marker; otherwise it is enough for one of them to
                                        // contain it.
                                        if (oldUsername.indexOf('@') >= 0 && username.indexOf('@') >= 0) {
                                            if (oldUsername.indexOf("yahoo.")> 0 && username.indexOf("yahoo.")>0 &&
                                                    oldUsername.indexOf("yahoo.cn")< 0 && username.indexOf("yahoo.cn")< 0) 
                                                return true;
                                        }
                                        else if ((oldUsername.indexOf("yahoo.") > 0 || username.indexOf("yahoo.") > 0) && 
                                                oldUsername.indexOf("yahoo.cn")< 0 && username.indexOf("yahoo.cn")< 0) 
                                            return true;
                                    }
                                }
                            }
                        }
                        // The last fallback is an exact email match, allowed only when url and
                        // connector id are empty.
                        if ("".equals(url) && "".equals(connectorId) && !TextUtils.isEmpty(oldA.m_email) && oldA.m_email.equals(provEmail)) {
                            return true;
                        }
                    }
                }
                }  
            }
        }
        catch (Exception e) {
            // Any exception ends the search with false, for example NoSuchElementException from an
            // empty ISP server list.
            Z7Logger.e("SystemDataCache", "Failed to get account", e);
        }
        return  false;
    }
    
    private String getEmailAccount(String username){
        int index = username.indexOf('@');
        if (index <= 0)
            return username;
        return username.substring(0, index);
    }

    /**
     * Keys are lists, whose equals compares contents, so an equal query list built elsewhere finds
     * the same entry.
     */
    private HashMap<List<Integer>, Z7GACResponse> cacheGAC = new HashMap<List<Integer>, Z7GACResponse>();

    public void updateCacheGAC(List<Integer> query, Z7GACResponse gacResponse) {
        cacheGAC.put(query, gacResponse);
    }
    public Z7GACResponse getCachedGACResponse(List<Integer> query) {
        // A null query returns null without a lookup.
        if (null == query) {
            return null;
        }
        return cacheGAC.get(query);
    }

    /*
    * Updates the service states of every account that is not in status 5
    * from their external states.
    */
    public synchronized void updateAccountServicesFromExternalStates() {
        // Works on the copy returned by getAccounts, so accounts are updated outside the list
        // lock; accounts in status 5 are skipped.
        Collection<Z7Account> allAccounts = getAccounts();
        for (Z7Account account : allAccounts) {
            if (account.m_accountStatus != 5) {
                account.updateServiceStatesFromExternalStates();
            }
        }
    }

    /**
     * Widens the byte id to int and checks stored accounts first, then provisioning ones; unlike
     * getAccountById, it does not check validity.
     */
    @Override
    public Z7Account getAnyAccountById(byte accountId) {
        m_accountListLock.lock();
        try {
            Z7Account account = m_accountsList.get((int) accountId);
            if (account == null) {
                account = m_inProvisioningAccountList.get((int) accountId);
            }
            return account;
        } finally {
            m_accountListLock.unlock();
        }
    }        

    /**
     * Writes all account fields to the provider, inserting when the record id is -1 and otherwise
     * updating the row with that _ID. It returns the record id, or -1 on any failure, and never
     * throws.
     */
    public int saveOrUpdateDbAccount(Z7Account account) {
        Z7Logger.d("SystemDataCache", "Update Account:" + account);
        
        int recordId = -1;

        try {
            ContentValues value = new ContentValues();
            value.put("status", account.m_accountStatus);
            value.put("name", account.m_name);
            value.put("account_id", account.m_id);
            value.put("email", account.m_email);
            value.put("endpoint", account.getConnection().getAddress().toString());
            value.put("name_id", account.m_logoId);
            value.put("provision_name", account.m_provisionName);
            value.put("user_name", account.m_username);
            value.put("needs_pwd_save", account.m_needsPasswordSave);
            value.put("allow_pwd_save", account.m_allowPasswordSave);

            // The password is stored only when saving it is allowed; otherwise an empty string
            // overwrites any password stored earlier.
            if (account.m_allowPasswordSave) {
                value.put("password", account.getAccountPw());
            } else {
                value.put("password", "");
            }

            value.put("scope", account.m_scope);
            value.put("url", account.m_url);
            value.put("isp_server_id", account.m_ispServerId);
            value.put("mode", account.m_mode);
            value.put("do_certs", account.m_doCerts);
            value.put("is_exclusive", account.isExclusive());
            value.put("enterprise", account.m_enterprise);
            value.put("service_states", account.getSerializedServiceStates());
            value.put("client_id", account.getClientId());
            value.put("am_type", account.m_accountManagerType);
            value.put("am_name", account.m_accountManagerName);

            ContentResolver cr = m_androidContext.getContentResolver();

            if( account.m_recordId == -1) {
                Uri res = cr.insert(Z7Content.Accounts.CONTENT_URI, value);
                Z7Logger.i("SystemDataCache", "New settings item added:" + res + " DATA:" + res.getLastPathSegment());
                // The new row id is parsed from the last path segment of the returned URI and kept
                // in the account, so later calls update instead of inserting.
                recordId = Integer.parseInt(res.getLastPathSegment());
                account.m_recordId=recordId;
            } else {
                int updateResult = cr.update(Z7Content.Accounts.CONTENT_URI, value, "_ID=" + account.m_recordId, null);
                Z7Logger.i("SystemDataCache", "Sync item update.");
                // An update count other than 1 is only logged; the existing record id is still
                // returned.
                if( updateResult != 1 )
                    Z7Logger.e("SystemDataCache", "!Error updating record " + account.m_recordId );
                recordId = account.m_recordId;
            }

        } catch(Exception e) {
            Z7Logger.e("SystemDataCache", "Failed to store Account " + account.m_recordId , e);
            // If the failure happened before an insert set it, the account's record id stays -1,
            // which addAccount checks.
            recordId = -1;
        }

        return recordId;
    }

}
