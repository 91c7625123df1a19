/*
 * Keeps one sync store per content id for a single account. addStore creates and starts each store
 * the first time it is asked for. For a syncable store, addStore also loads a transaction log from
 * persistent store 5 and a sync id counter from the account preferences. Most lookups return a
 * store only when it reports isSyncable(). Item changes and deletions are passed to the account's
 * SyncService for the matching content id. Sync ids count downward per content id, and each new
 * value is written back to preferences at once, so the counter carries over to the next addStore.
 */
package com.pelvitec.Z7.service.account;

import com.pelvitec.Z7.common.contract.Search;
import com.pelvitec.Z7.service.im.InstantMessagingService;
import com.pelvitec.Z7.service.push.PushPingService;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.redact.LogFormatter;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;
import com.pelvitec.sync.BooleanIntKey;
import com.pelvitec.sync.CalendarChangeKey;
import com.pelvitec.sync.ChangeKeySerializer;
import com.pelvitec.sync.ContactKey;
import com.pelvitec.sync.FolderIdentifier;
import com.pelvitec.sync.Mail;
import com.pelvitec.sync.SyncItemData;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.sync.SyncMapItem;
import com.pelvitec.sync.SyncService;
import com.pelvitec.sync.TextItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Per-account cache of data stores, their sync id counters and
 * sync transaction logs.
 */
public class AccountDataCache {
    private final ClientContext clientContext;
    private final int accountId;
    private final Z7Account account;
	/**
	 * Maps a content id, boxed as Short, to its SyncStoreBase. Entries are added by addStore and
	 * dropped only by removeStore or reset.
	 */
	private final HashMap caches;
	/**
	 * Holds the last issued sync id per content id (Short to Integer). addStore loads it from
	 * preferences and nextSyncId lowers it.
	 */
	private HashMap syncIds;
	/**
	 * Holds, per content id, a HashMap whose "tx_logs" key is the sync transaction log. It stays
	 * null until addStore meets a syncable store or initAll runs. reset and deleteStore check for
	 * null, but clearStores, removeStore, saveSyncLog and getSyncLog use it directly, so it must
	 * exist before those are called.
	 */
	private FeedEntry feedEntries;
	
	/**
	 * Set only at the end of initAll; volatile so other threads see the new value without locking.
	 */
	volatile boolean initialized = false;
	
	public AccountDataCache(ClientContext clientContext, Z7Account account) { 
	    
        this.clientContext = clientContext;
        this.accountId = account.accountId;
        this.account = account;
	
        // Create the hash maps
        caches = new HashMap();
        syncIds  = new HashMap();
	}
	
	public SyncDataStore getReadyStore(short contentId) {
		SyncStoreBase store = (SyncStoreBase)caches.get(contentId);
		// Returns null both for an unknown id and for a store whose isSyncable() is false.
		return store != null && store.isSyncable() ? (SyncDataStore)store : null;
	}
	
	public SyncDataStore getDataStore(short contentId) {
		// getDataStore, getClientStore and getService are aliases that all return getReadyStore's
		// result.
		return getReadyStore(contentId);
	}

	public SyncDataStore getClientStore(short contentId) {
		return getReadyStore(contentId);
	}

	public SyncDataStore getService(short contentId) {
		return getReadyStore(contentId);
	}

	public SyncDataStore getSyncDataStore(short contentId) {
		// findStore applies the same syncable check as getReadyStore, while getSyncStore returns
		// whatever store is cached.
		return findStore(contentId);
	}

	public SyncStoreBase getSyncStore(short contentId) {
		return peekStore(contentId);
	}

	public void clearStores() {
		
		// Flushes each store and drops its log entry and counter but leaves the store in caches. A
		// later addStore therefore reuses the store and reloads both the log and the counter.
		Iterator iter = caches.values().iterator();
		
		while(iter.hasNext())
		{
			SyncStoreBase store =  (SyncStoreBase)iter.next();
			short id = store.contentType;
			
			feedEntries.remove(id);
			
			if(store instanceof SyncDataStore) {
				((SyncDataStore)store).onFlush();
			}
			
			this.syncIds.remove(Short.valueOf(id));
		}
	}
	
	public void removeStore(short id) {
		// Unlike clearStores this also evicts the store; for a missing id the result is null and
		// the instanceof check skips the flush.
		SyncStoreBase store = (SyncStoreBase)caches.remove(id);
		feedEntries.remove(id);
		
		if(store instanceof SyncDataStore) {
			((SyncDataStore)store).onFlush();
		}
		
		this.syncIds.remove(Short.valueOf(id));		
	}
	
	public void reset() {
	
		// Clears in-memory state only; persisted logs and preference counters stay as they are.
		if(caches != null) caches.clear();
		if(feedEntries != null) feedEntries.clear();
		if(syncIds != null) syncIds.clear();	
	}
	
	public void addStore(short contentId){
	
		// The short is autoboxed to Short, which matches the Short.valueOf key used by put below.
		SyncStoreBase store = (SyncStoreBase) caches.get(contentId);
        if (store == null){
            // createStore throws IllegalArgumentException for an unknown id before anything is
            // cached.
            store = createStore(contentId);
            Z7Logger.fine("AccountDataCache", "Datastore " + store.getClass().getName() + " added for id:" + contentId);
        	caches.put(Short.valueOf(contentId), store);
        }

        // start() runs once per store; a repeated call only logs a warning.
        if(!store.stopRequested) {
        	store.start();
        } else {
        	Z7Logger.warning("AccountDataCache", "Data store already intialized: " + contentId);
        }
        
		if(store.isSyncable()) {
			
			if(feedEntries == null) {
				feedEntries = new FeedEntry();
			}

			// The log is read from persistence only the first time a content id is added; later
			// calls keep the in-memory log.
			if(!feedEntries.contains(contentId)) {

				FeedEntry txLog = null;
				try{
					txLog = (FeedEntry)clientContext.getPersistentStore(5, accountId).read(contentId);
				}catch(Exception ex) {
					Z7Logger.severe("AccountDataCache", "ADC.rebuildSyncCache FAILED to read the Sync Tx Log", ex);
				}

				// A read that fails and a log that does not exist both end up as a fresh empty
				// log, so the store still gets an entry.
				if(txLog == null) {
					txLog = new FeedEntry();
				}

				// The log is wrapped under the "tx_logs" key, which saveSyncLog and callers of
				// getSyncLog read back.
				HashMap map = new HashMap(2);
				map.put("tx_logs" , txLog);
				feedEntries.put(contentId, map);
			}

			// The counter is reloaded from preferences on every addStore and replaces any
			// in-memory value; an id that was never persisted starts at -1.
			syncIds.put(contentId, Integer.valueOf(loadSyncId(contentId)));	
		}
		Z7Logger.info("AccountDataCache", "DataStore initialized for content ID: " + contentId + ", account=" + account);
	}
	
	private SyncStoreBase createStore(short contentId) {
		
        SyncStoreBase ds = null;
        
        // Content ids 256, 257, 258, 283, 282 and 284 map to the mail, calendar, contact, instant
        // messaging, feed and push ping stores; any other id throws.
        switch (contentId) {
        	case 256:{
        		ds = new MailSyncDataStore(clientContext, this);
        		break;
        	}
        	case 257:{
        		ds = new ClientCalendarSyncDataStore(clientContext, this);
        		break;
        	}
        	case 258:{
        		ds = new ContactSyncStore(clientContext, this);
        		break;
        	}
        	case 283:{
        		ds = new InstantMessagingService(clientContext, this);
        		break;
        	}
            case 282:{
                ds = new FeedSyncDataStore(clientContext, this);
                break;
            }
            case 284:{
                ds = new PushPingService(clientContext, this);
                break;
            }

    	default:
        		throw new IllegalArgumentException("Incompatible content id:" + contentId);
        }
        return ds;
	}
	
	public void initAll() {
		
		// Starts every cached store that has not been started, and makes sure feedEntries exists
		// before marking the cache initialized.
		Iterator iter = caches.values().iterator();
		
		while(iter.hasNext())
		{
			SyncStoreBase store =  (SyncStoreBase)iter.next();
			
			if(!store.stopRequested)
				store.start();
			else
				Z7Logger.fine("AccountDataCache", "Service:" + store + " has initialized");
		}
		
		if(feedEntries == null) {
			feedEntries = new FeedEntry();
		}
		
		initialized = true;
	}
	
    /**
     * Returns the next sync id for the content, counting down from -1,
     * and persists the new counter value.
     */
    protected int nextSyncId(short id) {
    	
    	// 0x80000000 is Integer.MIN_VALUE as an int, so the comparison holds only at that value; a
    	// missing counter or one at MIN_VALUE restarts at -1. Example: a fresh counter -1 stores
    	// and returns -2, then -3, and so on.
    	if (syncIds.get(Short.valueOf(id)) == null || ((Integer)syncIds.get(id)).intValue() <= 0x80000000){
	          Z7Logger.finest("AccountDataCache", "Used up all sync ids, Wrapping to the start");
	          syncIds.put(Short.valueOf(id), -1);
    	}

        int ret = ((Integer)syncIds.get(Short.valueOf(id))).intValue();
		syncIds.put(Short.valueOf(id), ret - 1);
        Z7Logger.fine("AccountDataCache", "[Z7SyncMapDataStore.nextSyncId()] = " + (ret - 1));
        // Each issued id is persisted at once, so the next addStore reloads it and continues below
        // it.
        persistSyncId(id);
        return ret - 1;
	}

	public SyncStoreBase peekStore(short id) {
		return (SyncStoreBase)caches.get(id);
	}
	
	public SyncDataStore findStore(short id) {
		
		SyncStoreBase store = (SyncStoreBase)caches.get(id);
		if(store == null || !store.isSyncable())
			store = null;
		
		return (SyncDataStore)store;
	}
	
	public void applyToStores(int connectionId) {
		
		// Calls pruneOldItems with the connection id on each syncable store and skips the rest.
		Iterator iter = caches.values().iterator();
		
		while(iter.hasNext())
		{
			SyncStoreBase store =  (SyncStoreBase)iter.next();
			
			if(store.isSyncable())
				((SyncDataStore)store).pruneOldItems(connectionId);
		}
	}
	
	/**
	 * Resets internal map of identifiers. Identifiers not present are initialized to -1 during {@link #nextSyncId(short)}.
	 * @param persist
	 * 		Determines whether new values are persisted.
	 */
	void resetSyncIds(final boolean persist) {
		
		// Resets only content ids already present. Putting to an existing key is not a structural
		// change, so writing while iterating keySet is allowed. With persist false the preferences
		// keep the old value, and the next addStore loads it back.
		Iterator contents = syncIds.keySet().iterator();
		while (contents.hasNext()) {
			Short contentId = (Short) contents.next();
			syncIds.put(contentId, -1);
			if (persist) {
				persistSyncId(contentId);
			}
		}		
	}
	
	public synchronized void deleteStore(short id, boolean cleanup) {

		 // Clears the service state and drops the in-memory log. The syncable store calls resetAll
		 // only when cleanup is true. The store stays in caches and its counter is kept.
		 SyncService service = account.getDataStore(id);
		 if(service != null ) service.clearState();

		if(feedEntries != null) {
			feedEntries.remove(id);
		}
		
		SyncStoreBase store = (SyncStoreBase)caches.get(Short.valueOf(id));
			
		if(cleanup && store != null && store.isSyncable()) {
			((SyncDataStore)store).resetAll();
		}
		
		Z7Logger.info("AccountDataCache", "DataStore deleted for content ID: " + id);
		
	}
	
    public synchronized void deleteAllData(){
    	
		// Syncable stores wipe their data through resetAll, and a non-syncable
		// InstantMessagingService gets syncPresenceToContacts(true). Search rows for this
		// account's source id are then deleted through the content resolver.
		Iterator iter = caches.values().iterator();
		
		while(iter.hasNext()){
			SyncStoreBase store =  (SyncStoreBase)iter.next();
			
			if(store.isSyncable())
				((SyncDataStore)store).resetAll();
			else if (InstantMessagingService.class.isInstance(store)) {
			    InstantMessagingService instantMessaging = (InstantMessagingService) store;
			    instantMessaging.syncPresenceToContacts(true);
			}
		}
		clientContext.getContext().getContentResolver().delete(Search.searchUri, "client_id=" + account.getSourceId(), null);
    }	

	
    public void processChange(SyncMapItem request) {
    	
        // Resolves the folder for the request's folder id and asks the service to delete the
        // item's native id from it. The folder comes from getSpecialFolder when
        // TextItem.isPercentInRange accepts the id, and from the mapped folder item otherwise.
        SyncItemIdentifier id = (SyncItemIdentifier)request.getNativeId();
        FolderIdentifier[] folderId = new FolderIdentifier[1];
        Result r = Result.NONE;
    	SyncDataStore store = getReadyStore(id.getContentType());
    	// Nothing happens when no ready store exists for the item's content.
    	if(store == null) return;
        
        if(TextItem.isPercentInRange(request.getFolderId())) {
        	r = store.getSpecialFolder(request.getFolderId(), folderId);
        } else {
        	SyncMapItem[] item = new SyncMapItem[1];
        	r = store.lookupItem(request.getFolderId(), item);
        	
        	// The folder is taken from the looked-up item's native id; if the lookup fails, r is
        	// not a success and nothing is deleted.
        	if(Result.isSuccess(r)) folderId[0] = (FolderIdentifier)item[0].getNativeId();
        }
        
        if(store != null && Result.isSuccess(r)) {
        	
        	SyncService service = account.getDataStore(id.getContentType());
        	if(service != null) {
        		service.deleteItem(folderId[0], id);
        	}
        }
    }

    public void onItemChanged(SyncMapItem item, ChangeKeySerializer change) {
    	onItemChanged(item, change, null);
    }
    
    public void onItemChanged(SyncMapItem item, ChangeKeySerializer change, FolderIdentifier changeFolder) {

        // Update unread status in service/store, trigger local change/update notification

        if(change instanceof BooleanIntKey){
            
            // An unread change is applied only when the mail store (256) is cached.
            MailSyncDataStore store = (MailSyncDataStore) this.caches.get(Short.valueOf((short) 256));
            if(store == null)
            		return;
            // An explicit changeFolder takes priority over looking up the item's folder id.
            FolderIdentifier folder = changeFolder != null ? changeFolder : store.getFolderItem(item.getFolderId());
            Mail m = new Mail();
            // Only the unread flag, plus the read receipt when pinned, is set on the Mail passed
            // to the service.
            m.setUnread(((BooleanIntKey) change).isEnabled());
            if (((BooleanIntKey) change).pinned)
                m.setReadReceipt(true);
            notifyStore((short) 256, folder, item, change, m);
        }
        else if(change instanceof ContactKey)
        {
        	ContactSyncStore store = (ContactSyncStore) this.caches.get(Short.valueOf((short) 258));
        	
        	if(store == null)
        			return;
        	
            // Re-reads the current contact by its native id as a string and sends it with a null
            // folder; a null native id sends nothing.
            Integer contactId = ((SyncItemIdentifier) item.getNativeId()).getNativeId();
            if (contactId != null)
            {   
                SyncItemData newContact = clientContext.getContactManager().findContact(String.valueOf(contactId), accountId);
                notifyStore((short) 258, null , item, change, newContact);
            }
        }
        else if(change instanceof CalendarChangeKey){
            ClientCalendarSyncDataStore calStore = (ClientCalendarSyncDataStore) this.caches.get(Short.valueOf((short) 257));
            if(calStore == null)
            		return;

            // Calendar changes are only logged once the store exists. Change types that match none
            // of the three branches are ignored.
            Z7Logger.warning("AccountDataCache", "itemChanged Calendar");
        }
    }
    
    /**
     * Forwards an item change to the account's sync service for the given content.
     */
    private void notifyStore(short dataStoreId, FolderIdentifier folderId, SyncMapItem syncItem, final ChangeKeySerializer changeKey, final SyncItemData data) {

       	SyncService service = account.getDataStore(dataStoreId);
        if(service != null) {

       		// Every change coming from onItemChanged is sent with flags 1, while applyItem uses 0
       		// or 4.
       		service.updateItem(folderId, syncItem.getNativeId(), changeKey, null, data, 1);
       	}
    }
    
    /**
     * Forwards an item change to the account's sync service if a ready store exists for its content.
     * 
     * @param folderId
     * 		Folder ID of the item.
     * @param itemId
     * 		SyncItem ID of the item.
     */
	public void applyItem(FolderIdentifier folderId, SyncItemIdentifier itemId, ChangeKeySerializer changeKey) {
		
		final SyncDataStore dataStore = getReadyStore(itemId.getContentType());
		if (dataStore != null) {
	       	SyncService service = account.getDataStore(itemId.getContentType());
			int flags = 0;
			// Example: a calendar (257) or contact (258) item gets flags 4, and a mail item (256)
			// gets 0. Data is passed as null, so only the change key is sent.
			switch (itemId.getContentType()) {
				case 257:
				case 258:
					flags |= 4;
					break;
			}
			if(service != null) {
				
				service.updateItem(folderId, itemId, changeKey, null, null, flags);
			}					
		}
	}
	
    /**
     * Returns the account id.
     */
	public int getAccountId(){
		
		return account.accountId; 	
	}

	public Z7Account getAccount() {
		return account;
	}
	
	public void shutdown() {
		
		if(caches != null) {
			Iterator iter = caches.values().iterator();

			while(iter.hasNext())
			{
				SyncStoreBase store =  (SyncStoreBase)iter.next();
				// Calls onInitialize on each store, then reset empties all three maps, so stores
				// must be added again before use.
				store.onInitialize();
			}
		}
		
		reset();
	}    
	
	public void saveSyncLog(short id) 
			throws StoreException, IOException {
       
	    // Nothing is written when the content has no entry; the log written is the same object
	    // addStore stored.
	    HashMap map = (HashMap)feedEntries.get(id);
	    if(map != null) {
	    	FeedEntry txLog = (FeedEntry)map.get("tx_logs");
	    	
	    	Z7Logger.fine("AccountDataCache", "SAVING SYNC_TX_LOG:" + id + " " + LogFormatter.formatUnmasked(txLog));
	    	clientContext.getPersistentStore(5, accountId).write(id, txLog);
	    } 
	}
		
	public void clearSyncLog(short id) 
			throws StoreException, IOException {
		
		// Overwrites the persisted log with an empty one; the in-memory log in feedEntries is left
		// unchanged.
		clientContext.getPersistentStore(5, accountId).write(id, new FeedEntry());
	}
	
	public HashMap getSyncLog(short id) {
		// Returns the map holding "tx_logs", or null for a content id without an entry.
		return (HashMap)feedEntries.get(id);
	}
	
	private void persistSyncId(short id){

		// Uses the key "sync_id_counter_" plus the content id, the same key loadSyncId reads; the
		// counter must already be in syncIds.
		PreferencesFactory.getAccountPreferences(clientContext.getContext(), accountId, account.getSourceId())
		.edit().putInt("sync_id_counter_" + id, ((Integer)syncIds.get(Short.valueOf(id))).intValue()).commit();
		Z7Logger.finest("AccountDataCache", "persisted the m_currentSyncId " + syncIds.get(Short.valueOf(id)));		
	}
		
	private int loadSyncId(short id)
	{
		// Falls back to -1 when no counter has been persisted for this content id.
		int syncId = PreferencesFactory.getAccountPreferences(clientContext.getContext(), accountId, account.getSourceId())
		.getInt("sync_id_counter_" + id, -1);
		
		Z7Logger.finest("AccountDataCache", "retrieved sync id " + syncId + " for contentId " + id);
		return syncId;
	}
}
