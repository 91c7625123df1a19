/*
 * Holds the state of one client that is not the engine. The constructor builds its content
 * handlers, registers them on the host transport by content ID, and hands the task scheduler to
 * the caller's callback once every registration is done. Most getters delegate to the host
 * ConnectionContext, so the client shares the host's transport, task manager, message handler and
 * settings. Account lifecycle goes through the AccountCache: sync is stopped on refreshAccounts or
 * when a paired native account disappears, refresh() wipes all stored data, and resetClient()
 * marks accounts for removal. It also maps content IDs 257 and 258 to Android sync authorities and
 * passes connection state changes on to registered SyncListeners.
 */
package com.pelvitec.contact;

import com.pelvitec.Z7.common.ResultCallback;
import com.pelvitec.Z7.common.config.PreferenceStore;
import com.pelvitec.client.RelayChangeListener;
import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.Handler;
import android.os.RemoteException;

import com.pelvitec.Z7.common.alarm.AlarmRegistrar;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.common.contract.Pending;
import com.pelvitec.Z7.common.contract.Search;
import com.pelvitec.Z7.common.contract.Settings;
import com.pelvitec.Z7.common.contract.SyncContract;
import com.pelvitec.Z7.common.network.ConnectionType;
import com.pelvitec.Z7.service.EngineBridge;
import com.pelvitec.Z7.service.IntentSender;
import com.pelvitec.Z7.service.account.AccountCache;
import com.pelvitec.Z7.service.account.ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.account.PersistentStore;
import com.pelvitec.Z7.service.account.SyncStoreBase;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.calendar.CalendarAvailabilityHelper;
import com.pelvitec.Z7.service.calendar.CalendarColorCycler;
import com.pelvitec.Z7.service.eas.ias.IasContentHandler;
import com.pelvitec.Z7.service.im.ImProtocolHandler;
import com.pelvitec.Z7.service.im.ImSettings;
import com.pelvitec.Z7.service.im.InstantMessagingService;
import com.pelvitec.Z7.service.push.PushPingHandler;
import com.pelvitec.Z7.service.push.PushPingService;
import com.pelvitec.Z7.service.settings.AccountInfo;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.settings.ServerConfig;
import com.pelvitec.Z7.service.settings.TransportSettings;
import com.pelvitec.Z7.service.settings.UpgradePreferences;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.service.task.TaskScheduler;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.connection.ClientConnectionManager;
import com.pelvitec.connection.ConnectionContext;
import com.pelvitec.inactivity.InactivityHandler;
import com.pelvitec.provisioning.FilterTransport;
import com.pelvitec.provisioning.LogDiagnosticProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import com.pelvitec.Z7.service.task.TaskQueue;

public class ClientContext implements AccountContext, RelayChangeListener, Refreshable {

	private static final String TAG = "ClientContext";
	
	/**
	 * Never zero, because zero is the engine's ID and the constructor rejects it.
	 */
	private final int mClientId;
	final ConnectionContext host;
    /**
     * A synchronized set, so listeners can be added and removed from other threads;
     * notifyListeners iterates over a snapshot rather than over the set itself.
     */
    private Set <SyncListener> listeners = Collections.synchronizedSet(new HashSet <SyncListener> ());

    /**
     * The same cache instance is given to every handler built in the constructor, and it is also
     * exposed through getAccountList and getSystemDataCache.
     */
    private AccountCache accountManager;
    private final ContactManagerCore notifier;
    private final ContactSearchManager sessionHandler;
    
    private final ContactSearchResponseHandler searchResponseHandler;
    private final CalendarAvailabilityHelper availabilityHelper;
    private final CalendarColorCycler colorCycler;
    

// handlers called by networking side
    private final ProvisioningContentHandler accountHandler;
    private final SdSyncContentHandler syncHandler;
    private final ResourceContentHandler settings;
    private final UpgradeContentHandler upgradeHandler;
    private final TaskScheduler taskScheduler;
    private final IasContentHandler easSyncer;
    private final ChannelImpl commandRouter;

    /**
     * Construction order matters: the handlers are created first, then registered on the
     * transport, then the resource callback is attached. The result callback runs last, so it only
     * ever receives a scheduler whose handlers are already wired up.
     */
    public ClientContext(int client, ConnectionContext host, AccountCache manager, ResultCallback callback) {
    	
    	// Fails fast with a RuntimeException for client 0 instead of building a context the engine
    	// must not use.
    	if(client == 0) throw new RuntimeException ("Engine should not use client context");
    	
    	mClientId = client;
    	this.host = host;
    	this.accountManager = manager;
    	
    	Context context = host.getContext();

		notifier = new ContactManagerCore(context);
		sessionHandler = new ContactSearchManager(host, notifier, accountManager, getClientId());

    	searchResponseHandler = new ContactSearchResponseHandler(host.getTaskManager());

    	availabilityHelper = new CalendarAvailabilityHelper(context);
    	// Colour cycling state lives in this client's own preference file, so each client ID
    	// cycles its calendar colours independently.
    	PreferenceStore prefStore = new PreferenceStore(PreferencesFactory.getClientPreferences(context, client));
    	colorCycler = new CalendarColorCycler(prefStore);

    	FilterTransport transport = host.getTransport();

		accountHandler = new ProvisioningContentHandler(host, accountManager, this, ConnectionContext.maxRetries);
		syncHandler = new SdSyncContentHandler(host, accountManager);
		
		settings = new ResourceContentHandler(host);
		upgradeHandler = new UpgradeContentHandler(host, ConnectionContext.maxRetries);
    	// Needs accountHandler and upgradeHandler, so both must be built before this line.
    	taskScheduler = new TaskScheduler(host, accountManager, accountHandler, upgradeHandler);
		ImProtocolHandler imHandler = new ImProtocolHandler(host, accountManager, this);
		PushPingHandler pushHandler = new PushPingHandler(host, accountManager);
		easSyncer = new IasContentHandler(host, accountManager);
		
		commandRouter = new ChannelImpl (transport, host.getTaskManager());
		// The diagnostic log provider on command channel 11 is tagged with both this client ID and
		// the host's client identifier.
		commandRouter.getOrCreate((short)11).addDataProvider(new LogDiagnosticProvider(context,client,host.getClientIdentifier()));

// Register the sync recievers
    	transport.registerDefaultHandler((byte)0, (short)256, syncHandler);
    	// Content IDs 256, 257, 258, 281 and 282 all go to the single SdSyncContentHandler, which
    	// then routes each packet by destination account and content ID.
    	transport.registerDefaultHandler((byte)0, (short)258, syncHandler);
    	transport.registerDefaultHandler((byte)0, (short)257, syncHandler);
    	transport.registerDefaultHandler((byte)0, (short)281, syncHandler);
    	transport.registerDefaultHandler((byte)0, (short)282, syncHandler);
    	
    	// Every remaining content ID has its own handler. IDs 283 and 284 are the same ones
    	// getImService and getPushService use to look up per-account stores.
    	transport.registerDefaultHandler((byte)0, (short)6, settings);
    	transport.registerDefaultHandler((byte)0, (short)7, upgradeHandler);
    	transport.registerDefaultHandler((byte)0, (short)254, commandRouter);
    	transport.registerDefaultHandler((byte)0, (short)261, searchResponseHandler);
    	transport.registerDefaultHandler((byte)0, (short)283, imHandler);
    	transport.registerDefaultHandler((byte)0, (short)284, pushHandler);
    	transport.registerDefaultHandler((byte)0, (short)292, easSyncer);
    	
    	settings.setCallback(new ResourceEventNotifier(this));
    	
    	// Called only after all transport registrations, so the caller can start using the
    	// scheduler right away.
    	callback.onResult(taskScheduler);
    }
    
	public TaskScheduler getTaskScheduler() {
		return taskScheduler;
	}

	public int getClientId() {
		return mClientId;
	}

	/**
	 * Stops sync on every cached account; refreshActiveAccounts does the same for email accounts
	 * only.
	 */
	public void refreshAccounts() {
		for(Z7Account account:(Collection<Z7Account>)accountManager.getAllAccounts()){
			account.stopSync();
		}
	}

	public ProvisioningContentHandler getAccountHandler() {
		return accountHandler;
	}
	public ResourceContentHandler getResourceHandler() {
		return settings;
	}
	
	public IasContentHandler getEasSyncer(){
		return easSyncer;
	}
	
	
	public ContactSearchManager getContactSearchManager() {
		return sessionHandler;
	}

	public Context getContext() {
		return host.getContext();
	}
	
	public AccountInfo getDeviceInfo() {
		return host.getAccountInfo();
	}
	
	public AccountCache getAccountList() {
		return accountManager;
	}
	
	public PersistentStore getPersistentStore(int account, int id) {
		return host.getPersistentStore(account, id);
	}

	public EngineBridge getEngineBridge() {
		return host.getEngineBridge();
	}
	
	public InactivityHandler getInactivityHandler() {
		return host.getDispatcher();
	}

	public Handler getMessageHandler() {
		return host.getHandler();
	}
	

	
	public TransportSettings getTransportSettings(){
		return host.getTransportSettings();
	}
	
	public AlarmRegistrar getAlarmRegistrar() {
		return host.getAlarmRegistrar();
	}
	
	public ServerConfig getServerConfig() {
		return host.getServerConfig();
	}


	public UpgradePreferences getUpgradePreferences() {
		return host.getUpgradePreferences();
	}
	
	public ImSettings getImSettings() {
		return host.getImSettings();
	}
	
	public CalendarColorCycler getColorCycler(){
		return colorCycler;
	}

	public String decrypt(String ciphertext) {
		return host.decrypt(ciphertext);
	}

	@Override
	public InstantMessagingService getImService(int accountId) throws RemoteException {
		// Looks up the account's store under the IM content ID 283. A store of any other type
		// fails the cast with ClassCastException.
		return (InstantMessagingService) getClientService(accountId, (short) 283); 
	}

	public PushPingService getPushService(int accountId) throws RemoteException {
		return (PushPingService) getClientService(accountId, (short) 284); 
	}
  
    /**
     * Throws RemoteException in three cases: the account is unknown, it has no services, or it has
     * no store for the ID. The first two cases log at finest level and the last at severe.
     */
    private SyncStoreBase getClientService(int accountId, short serviceId) throws RemoteException {
        
    	Z7Account account = accountManager.getItemById(accountId);
        if (account == null || account.getServices() == null) {
            Z7Logger.finest(TAG, "getClientService " + account);
            throw new RemoteException();
        }
        
        SyncStoreBase ss = account.getServices().getSyncStore(serviceId);
        if (ss == null) {
            Z7Logger.severe(TAG, "getClientService. Service not found: " + serviceId);
            throw new RemoteException();
        }
        
        return ss; 
    }
    

	public void refreshActiveAccounts() {
		for(Z7Account account:(Collection<Z7Account>)accountManager.getAllAccounts()){
			// Accounts that are not email accounts keep syncing.
			if(account.isEmailAccount())account.stopSync();
		}
		
	}


    /**
     * Wipes all the data.
     */
    @SuppressWarnings("unchecked")
	@Override
    public void refresh() {

    	// For each account, its connection info is cleared before the account is deleted from the
    	// cache.
    	for(Z7Account account:(Collection<Z7Account>)accountManager.getAllAccounts()){
			account.getConnectionInfo().clear();
			accountManager.deleteAccount(account);
		}
		// Only schedules the disconnect; the provider deletes below do not wait for it.
		getConnectionManager().scheduleDisconnect(false);

    	
    	ContentResolver resolver = getContext().getContentResolver();
		// Each delete passes no selection, so every row of the listed provider table is removed.
		resolver.delete(Attachments.attachmentsUri, null, null);
		resolver.delete(Emails.emailsUri, null, null);
		resolver.delete(Pending.pendingUri, null, null);
		resolver.delete(Folders.foldersUri, null, null);
		resolver.delete(SyncContract.syncUri, null, null);
		resolver.delete(Accounts.accountsUri, null, null);
		resolver.delete(Settings.settingsUri, null, null);
		resolver.delete(Search.searchUri, null, null);

		// After the tables are emptied, pending tasks are cleared and the transport settings are
		// restored to their defaults.
		getTaskManager().clearTasks();
		getTransportSettings().ensureDefaults();
		
		accountManager.clearAccounts();


		// Sent last, once every store has been emptied, and addressed to this client's ID only.
		getBroadcaster().send(new Intent("com.valrevio.Z7.DATA_WIPED"), mClientId);

    }
        
    public Z7Account getOrCreateAccount(int accountId) {
    	// Passes this context to the cache when the account is created. createAccount and
    	// newAccount both land here.
    	return accountManager.createAccount(this, accountId);
    }

	/**
	 * Stops sync, without deleting anything, on each Z7 account whose paired native account is
	 * missing from the new list. For example, if one native account is removed from the system
	 * while its Z7 account has status 1, that Z7 account's sync is stopped; a Z7 account in status
	 * 5 would be left running.
	 */
	public void onAccountsChanged(Account[] accounts) {
	    Z7Logger.fine(TAG, "onAccountchanged. AM #" + accounts.length + " Z7 #" + accountManager.getAccountCount());
	    List<Account> nativeAccounts = Arrays.asList(accounts);
	    Collection<Z7Account> z7Accounts = accountManager.getAllAccounts();
	    for (Z7Account z7Account: z7Accounts) {
	        if (isNativeAccountRemoved(z7Account, nativeAccounts)) {
	            Z7Logger.warning(TAG, "Native account " + z7Account.getAccount() + " paired with Z7 account " + z7Account.accountId +  " was removed");
                z7Account.stopSync();
	        }
	    }
	}

	private boolean isNativeAccountRemoved(Z7Account z7Account, List<Account> nativeAccounts) {
        // Accounts in status 5, and accounts with no paired native account, are never reported as
        // removed.
        if (z7Account.status == 5) {
            return false;
        }

	    Account nativeAccount = z7Account.getAccount();
		return nativeAccount != null
	            && !containsAccount(nativeAccount, nativeAccounts);
	}

	private boolean containsAccount(Account account, List<Account> accounts) {
	    for (Account acc: accounts) {
	        // Account.equals compares both name and type, so an account with the same name under
	        // another type does not match.
	        if (acc.equals(account)) {
	            return true;
	        }
	    }
	    return false;
	}

	public ConnectionContext getClientHostInternal() {
		return host;
	}

	// The names the accounts, stores, tasks and adapters call these by.
	public Z7Account createAccount(int scope) { return getOrCreateAccount(scope); }
	public Z7Account newAccount(int scope) { return getOrCreateAccount(scope); }
	public ConnectionContext getClientHost() { return getClientHostInternal(); }
	public AccountCache getSystemDataCache() { return getAccountList(); }
	public ContactManagerCore getContactManager() { return notifier; }
	public IntentSender getBroadcaster() { return host.getIntentSender(); }
	public TaskQueue getTaskQueue() { return host.getTaskQueue(); }
	public TaskManager getTaskManager() { return host.getTaskManager(); }
	public Handler getHandler() { return getMessageHandler(); }
	public Handler getServiceHandler() { return getMessageHandler(); }
	public LegacyTaskExecutor getTaskExecutor() { return host.getTaskExecutor(); }
	public ClientConnectionManager getConnectionManager() { return host.getConnectionManager(); }
	public int getNextAccountId() { return host.getServiceState(); }
	public CalendarColorCycler getCalendarColorCycler() { return getColorCycler(); }
	/** Flags of the session's own tasks: sent directly (bit 1), with no notify (bit 2). */
	public int getTaskFlags() { return 1; }

	@Override
	public void resetClient() {
        Z7Logger.info(TAG, "Resetting client...");

        if (accountManager.getAccountCount() > 0) {
            Z7Logger.info(TAG, "Removing all accounts");

            for(Z7Account account:(Collection<Z7Account>)accountManager.getAllAccounts()){
                account.getConnectionInfo().clear();
                account.resetServiceState();
                account.markForRemoval();
            }
            accountManager.clearAccounts();
        }
	}
	
	public void checkUpgrade() {
		// Relayless server configurations skip the profile update entirely.
		if (!getServerConfig().isRelayless()) {
			getTaskExecutor().submitProfileUpdate();
		}
	}

	public boolean isAuthoritySynced(String accountType) {
		// Checks only the calendar authority (content ID 257) for the given account type.
		return isAdapterEnabled(accountType, authorityForId((short) 257));
	}

	/**
	 * Returns false for a null argument or when no adapter matches both type and authority. For
	 * the calendar authority, availabilityHelper must also report the type as available.
	 */
	public boolean isAdapterEnabled(String accountType, String authority) {
		if(accountType == null || authority == null) {
			return false;
		}
		// Queries the system's adapter list on every call. The first adapter matching both type
		// and authority decides the result.
		SyncAdapterType sync[] = ContentResolver.getSyncAdapterTypes();
		for(SyncAdapterType adapter:sync) {
			if(adapter.accountType.equals(accountType) && adapter.authority.equals(authority)) {
				// For example, isAuthoritySynced passes the calendar authority; idForAuthority
				// maps it to 257, so the answer comes from availabilityHelper. A contacts match
				// maps to 258 and returns true directly.
				if(idForAuthority(authority) == 257) {
					return availabilityHelper.isAvailable(accountType);
				} else {
					return true;
				}
			}
		}
		return false;
	}

	public String authorityForId(short id){
		// Only IDs 257 and 258 have authorities. Any other ID yields null, which isAdapterEnabled
		// answers with false.
		switch (id) {
		case 257:
			return ClientCalendarSyncDataStore.AUTHORITY;
		case 258:
			return "com.android.contacts";
		}
		return null;
	}
	
	public short idForAuthority(String authority){
		// Inverse of authorityForId. A null or unknown authority gives 0, so isAdapterEnabled
		// returns true on any adapter match without consulting availabilityHelper.
		if( "com.android.contacts".equals(authority)){
			return (short) 258;
		} else if(ClientCalendarSyncDataStore.AUTHORITY.equals(authority)) {
			return (short) 257;
		}
		return 0;
	}

	public void clearAuthority(String authority) {
		// Delegates to availabilityHelper.ensureTested; no data is removed here.
		availabilityHelper.ensureTested(authority);
	}
	
    void notifyListeners( boolean connected, ConnectionType connectionType) {
        // The connection manager is informed before any listener. Iterating a snapshot array lets
        // listeners add or remove themselves during onStateChanged without a
        // ConcurrentModificationException.
        getConnectionManager().scheduleConnectionState(connected, connectionType);
        
    	SyncListener [] listenerArray = listeners.toArray(new SyncListener[0]);
    	for (SyncListener listener : listenerArray) {
    		listener.onStateChanged(connected, connectionType);
    	}
    }
    
    public void addSyncListener(SyncListener listener){
    	// The same instance added twice is kept once and therefore notified once.
    	listeners.add(listener);
    }
    
    public void removeSyncListener(SyncListener listener) {
    	listeners.remove(listener);
    }
}
