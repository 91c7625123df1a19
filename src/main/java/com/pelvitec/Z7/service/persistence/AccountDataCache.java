/*
 * Keeps the per-account set of client services keyed by content id, creating each one on demand
 * through createClientService and initializing it once. For syncable services it also loads a
 * transaction log from store 5 of the context into m_syncTxStores, which commitSyncTxLog later
 * writes back. It also loads a per-content sync id counter from the account's shared preferences,
 * which nextSyncId walks downward through negative values. Item added, changed and deleted events
 * are resolved against these stores and forwarded to the account's sync content handler for that
 * content id. init or initializeDataStore must run before the tx log methods, since they create
 * the map those methods read.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.service.im.Z7ClientInstantMessagingService;
import com.pelvitec.Z7.service.pushnotifications.Z7ClientPushNotificationsService;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.util.SensitiveDataPrinter;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.SDSyncServiceInfo;
import com.pelvitec.sync.Z7CalendarSyncItemChangeKey;
import com.pelvitec.sync.Z7ClientMailChangeKey;
import com.pelvitec.sync.Z7ContactSyncItemChangeKey;
import com.pelvitec.sync.Z7Folder;
import com.pelvitec.sync.Z7Mail;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7SyncContentHandler;
import com.pelvitec.sync.Z7SyncItemChangeKey;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.util.HashMap;
import java.util.Set;

public class AccountDataCache
{
   
    private static final String TAG = "AccountDataCache";

	public static final byte DELETE_PENDING = 0;
	public static final byte ADD_PENDING = 1;
	public static final byte UPDATE_PENDING = 2;

	public static final byte SYNC_TX_STORE = -1;
	public static final byte PENDING_TX_STORE = -2;

	/**
	 * Set to true only at the end of init; volatile, so other threads see the new value without
	 * locking.
	 */
	volatile boolean m_initialized = false;
	
    private final ClientContext m_context;

    private final int m_accId;

    private final Z7Account m_account;
    
    /**
     * Client-made sync ids run from -2 down to Integer.MIN_VALUE: nextSyncId resets the counter to
     * START once it has reached END, then decrements before returning.
     */
    private static final int SYNC_ID_CLIENT_START = -1;
    private static final int SYNC_ID_CLIENT_END = -2147483648;
    /**
     * Last sync id handed out per content id; an entry exists once initializeDataStore has loaded
     * a syncable store or nextSyncId has first run for that id.
     */
    private HashMap<Short, Integer> m_currentSyncIds;

    public static final int MAX_PENDING_PACKET_SIZE = 10;

    static final short INDEXING_DATA_SIZE = 10;

	/** Priority value for actions in the {@link PendingTransaction} class */
	public static final byte HIGH_ACTION = 0;
	/** Priority value for actions in the {@link PendingTransaction} class */
	public static final byte LOW_ACTION = 1;

    
    /**
	 * List of services that contains data for this ADC. This is a list of all possible services, 
	 * not just those that are syncable.
	 */
    private final HashMap<Short, Z7ClientService> m_dataStores;

	/**
	 * Content id (as an int key) to a HashMap whose "tx_logs" entry holds that store's IntArrayMap
	 * transaction log; null until init or initializeDataStore creates it.
	 */
	private IntArrayMap m_syncTxStores;

	/**
	 * Starts at 0 and only nextTransactionId advances it; it is not persisted, so ids restart with
	 * each cache instance.
	 */
	private int m_transactionId;
	
	/**
	 * Only allocates the maps; no service exists until initializeDataStore registers one.
	 */
	public AccountDataCache(ClientContext context, Z7Account account)
	{
		m_context = context;
		m_accId = account.m_id;
		m_account = account;
		m_dataStores = new HashMap<Short, Z7ClientService>();
		m_currentSyncIds = new HashMap<Short, Integer>();
	}


	/**
	 * Returns null both when no service is registered for contentId and when the registered one is
	 * not syncable, so callers cannot tell these cases apart.
	 */
	public Z7ClientSyncDataStore getSyncDataStore(short contentId)
    {        
        Z7ClientService zcsv = m_dataStores.get(contentId);
        
        if(zcsv != null)
        {
            if (zcsv.isSyncable())
            {
                return (Z7ClientSyncDataStore)zcsv;
            }
        }
        
        return null;
    }
	
	/**
	 * Releases each syncable store and drops its tx log and sync id counter from memory, while the
	 * services stay in m_dataStores; persisted logs and counters are not touched.
	 */
	public void destroyDataStores()
	{	
	    for(Z7ClientService dataStore : m_dataStores.values())
	    {
	       final short contentId = dataStore.m_contentId;
	       m_syncTxStores.remove(contentId);
           
           if (dataStore instanceof Z7ClientSyncDataStore)
           {
               final Z7ClientSyncDataStore ds = (Z7ClientSyncDataStore)dataStore;
               ds.releaseStore();
           }
           m_currentSyncIds.remove(contentId); 
	    } 
    }
    
    /**
     * Single-store form of destroyDataStores that also removes the service from m_dataStores, so a
     * later initializeDataStore creates a new instance.
     */
    public void destroyDataStore(final short contentId)
    {   
        Z7ClientService dataStore = m_dataStores.remove(contentId);
        m_syncTxStores.remove(contentId);
        
        if (dataStore instanceof Z7ClientSyncDataStore)
        {
            final Z7ClientSyncDataStore ds = (Z7ClientSyncDataStore)dataStore;
            ds.releaseStore();
        }
        m_currentSyncIds.remove(contentId);
    }
    
    /**
     * Only to call when we want to delete the ADC permanently.
     */
    public void destroyAllDataStore(){
        // Only clears the maps and releases no store; onDestroy calls onDestory on each service
        // before this. The null checks matter for m_syncTxStores, which may never have been
        // created.
        if(m_dataStores!=null){
            m_dataStores.clear();
        }
        if(m_syncTxStores!=null){
            m_syncTxStores.clear();
        }
        if(m_currentSyncIds!=null){
            m_currentSyncIds.clear();
        }
        
    }
    
	/**
	 * Create and initialize the data store for the given content id
	 * 
	 * @param contentId The content id of the data store
	 */
    public void initializeDataStore(final short contentId)
    {  
        // An existing service is reused; only a content id with no service reaches
        // createClientService, which throws IllegalArgumentException for an unknown id before
        // anything is registered.
        Z7ClientService datastore = m_dataStores.get(contentId);
        
        if (datastore == null) {
            datastore = createClientService(contentId);
            
            Z7Logger.d(TAG, "Datastore " + datastore.getClass().getName() + " added for id:" + contentId); 
            m_dataStores.put(contentId, datastore);
        }
        
        // Calling this twice for one id is allowed; the second call only logs a warning instead of
        // initializing again.
        if (!datastore.m_isInitialized) {
            datastore.initialize();
        }
        else
        {
            Z7Logger.w(TAG, "Data store already intialized: " + contentId);
        }
        
        if (datastore.isSyncable())
        {   
            // Created lazily because this method may run before init.
            if (m_syncTxStores == null)
            {
                m_syncTxStores = new IntArrayMap();
            }
            
            final short syncTxLogId = contentId;
            
            // The tx log is loaded only once per content id; later calls keep the in-memory copy,
            // which may hold changes not yet committed.
            if (!m_syncTxStores.containsKey(syncTxLogId))
            {
                IntArrayMap txLogs = null;
                
                // A read failure is logged and treated like a missing record, so the store starts
                // with an empty log.
                try
                {
                    txLogs = (IntArrayMap)m_context.getStore(5, m_accId).getRecord(syncTxLogId);
                }
                catch (Exception e)
                {
                    Z7Logger.e(TAG, "ADC.rebuildSyncCache FAILED to read the Sync Tx Log", e);
                }
                
                if (txLogs == null)
                {
                    txLogs = new IntArrayMap();
                }
                
                // The log is wrapped under the "tx_logs" key, where commitSyncTxLog and getTxStore
                // callers look it up.
                final HashMap syncTxStoreMap = new HashMap<String, Object>(2);
                
                syncTxStoreMap.put("tx_logs", txLogs);
                
                m_syncTxStores.put(syncTxLogId, syncTxStoreMap);
            }
            
            // Loads the persisted counter, -1 if none was saved, so ids keep descending across
            // restarts instead of repeating.
            m_currentSyncIds.put(contentId, getSyncIdCounter(contentId));
        }
        Z7Logger.i(TAG, "DataStore initialized for content ID: " + contentId + ", account=" + m_account);
    }

    /**
	 * Instantiate an appropriate sync/search datastore class.
	 *  
	 * @param contentId The content id of the type of datastore to create.
	 * 
	 * @return Datastore for the given id.
	 */
	private Z7ClientService createClientService(short contentId)
	{       
        Z7ClientService datastore = null;
        
        // Each supported content id maps to one service class; for example 257 yields a
        // Z7ClientCalendarSyncDataStore, while any other value such as 259 throws.
        switch (contentId)
        {
            case 256:
                datastore = new Z7ClientMailSyncDataStore(m_context, this);
                break;

            case 257:
                datastore = new Z7ClientCalendarSyncDataStore(m_context, this);
                break;

            case 258:
                datastore = new Z7ClientContactSyncDataStore(m_context, this);
                break;
                
            case 282:
                datastore = new Z7ClientFeedSyncDataStore(m_context, this);
                break;
                
            case 283:
                datastore = new Z7ClientInstantMessagingService(m_context, this);
                break;
                
            case 284:
                datastore = new Z7ClientPushNotificationsService(m_context, this);
                break;

            default:                
                throw new IllegalArgumentException("Incompatible content id:" + contentId);
        }
        
        return datastore;
	}
	
	

    /**
	 * Initialize the ADC
	 */
	public void init()
	{
	    // Initializes every service already registered and makes sure m_syncTxStores exists;
	    // unlike initializeDataStore it loads no tx logs or counters.
	    for(Z7ClientService dataStore : m_dataStores.values())
        {
	        if (!dataStore.m_isInitialized)
            {
	            dataStore.initialize();
	        }
	        else
	        {
	            Z7Logger.d(TAG, "Service:" + dataStore + " has initialized");
	        }
        }
	    
	    if (m_syncTxStores == null)
	    {
	        m_syncTxStores = new IntArrayMap();
	    }
	    
		// Set last, so the flag is true only after every registered service has been initialized.
		m_initialized = true;
     }
	
	
	protected int nextSyncId(short contentId)
    {
	    // Resets to START when no counter exists or the last id was Integer.MIN_VALUE. Example:
	    // counter -1 gives -2, then -3; counter -2147483648 is reset to -1 and gives -2 again.
	    if(m_currentSyncIds.get(contentId) == null || m_currentSyncIds.get(contentId) <= SYNC_ID_CLIENT_END)
	    {
	        Z7Logger.v(TAG, "Used up all sync ids, Wrapping to the start");
	        m_currentSyncIds.put(contentId, SYNC_ID_CLIENT_START);
	    }
	    
        int newId = m_currentSyncIds.get(contentId);
        m_currentSyncIds.put(contentId, --newId);
        Z7Logger.d(TAG, "[Z7SyncMapDataStore.nextSyncId()] = " + newId);
        // Persisted on every call so a restart resumes below the last id handed out.
        persistSyncIdCounter(contentId);
        return newId;
    }
	

	protected int nextTransactionId()
	{
		// Post-increment: successive calls return 0, 1, 2 and so on.
		return m_transactionId++;
	}
	
	public Z7ClientService getClientService(short contentId)
	{
	    return m_dataStores.get(contentId);
	}
	
	/**
	 * Same result as getSyncDataStore: null for a missing or non-syncable service.
	 */
	public Z7ClientSyncDataStore getDataStore(short contentId)
    {
        return getSyncDataStore(contentId);
    }

    /** Trigger the pruning of old data from the message store */
    public void pruneStores(int maxAge)
    {
       // Non-syncable services are skipped; maxAge is passed unchanged to each syncable store.
       for(Z7ClientService dataStore : m_dataStores.values())
       {
             if (dataStore.isSyncable())
             {
                 Z7ClientSyncDataStore ds = (Z7ClientSyncDataStore)dataStore;
                 ds.pruneOldItems(maxAge);
             }
       }   
    }
    
	void initDataStores(boolean isInit)
	{
	    // Resets only counters already in the map to -1, so the next nextSyncId returns -2; the
	    // values reach the preferences only when isInit is true, otherwise only memory changes.
	    Set<Short> keys = m_currentSyncIds.keySet();
	    for(Short contentId:keys){
	        m_currentSyncIds.put(contentId, SYNC_ID_CLIENT_START);
	        if (isInit)
            {
	            persistSyncIdCounter(contentId);
            }
	    }
	}

    public synchronized void deleteData(short contentId, boolean clearDataStore)
    {
    	// Clears the handler's pending changes and drops the in-memory tx log; the persisted log,
    	// the sync id counter and the service registration are left as they are.
    	final Z7SyncContentHandler syncContentHandler = m_account.getSyncContentHandler(contentId);
        
        if (syncContentHandler != null)
        {
            syncContentHandler.clearPendingChanges();
        }
        
		if (m_syncTxStores != null)
		{
			m_syncTxStores.remove((int)contentId);
		}
        
        final Z7ClientService dataStore = m_dataStores.get(contentId);
        
        // Stored items are wiped only when clearDataStore is true and only for a syncable service.
        if (clearDataStore && dataStore != null && dataStore.isSyncable())
        {
            final Z7ClientSyncDataStore syncDataStore = (Z7ClientSyncDataStore)dataStore;
            syncDataStore.deleteAllData();
        }
        
        Z7Logger.i(TAG, "DataStore deleted for content ID: " + contentId);
    }

    public synchronized void deleteAllData()
    {
        // Syncable services wipe their data; an instant messaging service instead gets
        // syncPresenceToContacts(true), and other non-syncable services are left alone.
        for (Z7ClientService dataStore : m_dataStores.values())
        {
        	if (dataStore.isSyncable())
        	{
        		final Z7ClientSyncDataStore syncDataStore = (Z7ClientSyncDataStore)dataStore;
        		syncDataStore.deleteAllData();
        	}
        	else if (Z7ClientInstantMessagingService.class.isInstance(dataStore))
        	{
        	    ((Z7ClientInstantMessagingService)dataStore).syncPresenceToContacts(true);
        	}
        }
        
        // Delete message search
        m_context.getContext().getContentResolver().
                delete(Z7Content.Search.CONTENT_URI, "client_id=" + m_account.getClientId(), null);

    }


    public synchronized void closeStores()
	{
	}
	
	/**
	 * An operation is queued instead of run when the endpoint is not connected, the account status
	 * is 4, or a mail, contact or calendar sync task or transaction is in progress.
	 */
	private boolean shouldQueueOperation(){
        return !m_account.getEndpointState().isConnected()
            || m_account.m_accountStatus == 4
            || isSyncTaskActive();
    }
	
	private void addPending(PendingTransaction tx){
	    
	}
	
	/**
	 * Returns true only when the deletion was forwarded right away through itemDeleted; a queued
	 * deletion returns false.
	 */
	@Deprecated
    boolean call_itemDeleted(Z7SyncMapItem mapItem) throws Exception{
        byte actionPriority = AccountDataCache.HIGH_ACTION;
        boolean notify = false;
        if(shouldQueueOperation() || actionPriority == AccountDataCache.LOW_ACTION){
                PendingTransaction pendingTransaction = new PendingTransaction(mapItem, actionPriority);
                addPending(pendingTransaction);
                Z7Logger.d(TAG, "Persisting ITEM_DELETED and submitting task to process Pending TX."); 
            }else{
                itemDeleted(mapItem);
                notify = true;
        }
        return notify;
    }
	
	/**
	 * Runs itemChanged directly unless shouldQueueOperation holds, in which case the change is
	 * wrapped in a PendingTransaction and handed to addPending.
	 */
	@Deprecated
	public void call_itemChanged(Z7SyncMapItem mapItem, Z7SyncItemChangeKey changeKey) throws Exception{
	    byte actionPriority = AccountDataCache.HIGH_ACTION;
	    if(shouldQueueOperation() || actionPriority == AccountDataCache.LOW_ACTION){
	        PendingTransaction pendingTransaction = new PendingTransaction(mapItem, changeKey, actionPriority);
	        addPending(pendingTransaction);
           Z7Logger.d(TAG, "Persisting ITEM_CHANGED and submitting task to process Pending TX.");
	    }else{
	        itemChanged(mapItem, changeKey);
	    }
	}
	
	/**
	 * holdSending forces the queued path even when the account could send now.
	 */
	@Deprecated
	void call_itemAdded(Z7MailFolderIdentifier folderIdentifier, SDSyncItemIdentifier fuid, Z7SyncItemChangeKey changeKey, boolean holdSending) throws Exception{
	    if(!holdSending && !shouldQueueOperation()){
	        itemAdded(folderIdentifier, fuid, changeKey);
	    }else{
	        PendingTransaction pendingTransaction = new PendingTransaction(folderIdentifier, fuid, changeKey);
	        addPending(pendingTransaction);
	        Z7Logger.d(TAG, "Persisting ITEM_ADDED and submitting task to process Pending TX.");
	    }
	}
	
    /**
	 * Called when an item is removed from a datastore. Passes it on to the sync content handler
	 * if one is configured.
	 * 
	 * @param mapItem
	 */
	public void itemDeleted(Z7SyncMapItem mapItem){
	    // The content id from the item's native id selects both the store and the handler; with no
	    // syncable store for it the event is dropped.
	    SDSyncItemIdentifier id = (SDSyncItemIdentifier)mapItem.getNativeId();
	    Z7MailFolderIdentifier[] tmpFolderId = new Z7MailFolderIdentifier[1];
	    Z7ClientSyncDataStore ds = getSyncDataStore(id.getContentId());
	    
	    if (ds == null)
	    {
	        return;
	    }
        
	    Z7Result folderResult = Z7Result.Z7_OK;
        
        // A predefined parent id resolves through the store's special-folder lookup; any other id
        // is looked up as a folder map item whose native id is the folder identifier.
        if (Z7Folder.isPredefinedFolderId(mapItem.getParentFolderId()))
        {
            folderResult = ds.getSpecialFolderIdentifier(mapItem.getParentFolderId(), tmpFolderId);
        }
        else
        {
            Z7SyncMapItem[] folderSyncMapItem = new Z7SyncMapItem[1];
            folderResult = ds.getMapItem(mapItem.getParentFolderId(), folderSyncMapItem);
            
            if (Z7Result.Z7_SUCCEEDED(folderResult))
            {
                tmpFolderId[0] = (Z7MailFolderIdentifier)folderSyncMapItem[0].getNativeId();
            }
        }
	    
        // If the folder cannot be resolved, the handler is not told of the deletion.
        if (ds != null && Z7Result.Z7_SUCCEEDED(folderResult))
	    {
	        Z7SyncContentHandler syncContentHandler = m_account.getSyncContentHandler(id.getContentId());
	        
	        if (syncContentHandler != null)
	        {
                syncContentHandler.itemDeleted(tmpFolderId[0], id);
	        }
	    }

	}

	/**
	 * Two-argument form; the folder is then derived from the map item's parent.
	 */
	public void itemChanged(Z7SyncMapItem mapItem,Z7SyncItemChangeKey changeKey){
	    itemChanged(mapItem, changeKey, null);
	}
	
	public void itemChanged(Z7SyncMapItem mapItem,Z7SyncItemChangeKey changeKey, Z7MailFolderIdentifier newFolder)
	{
        // Mail changes go to content id 256 with a Z7Mail holding only the unread state and, when
        // requested, the read-receipt-pending flag; a null newFolder is derived from the map
        // item's parent folder.
        if(changeKey instanceof Z7ClientMailChangeKey){
            Z7ClientMailSyncDataStore mailDataStore = (Z7ClientMailSyncDataStore)m_dataStores.get((short) 256);
            if (mailDataStore == null)
            {
                return;
            }
            
            Z7MailFolderIdentifier folderIdentifier = newFolder;
            
            if (folderIdentifier == null)
            {
                folderIdentifier = mailDataStore.createFolderIdFromSyncId(mapItem.getParentFolderId());
            }
            
            Z7Mail updatedMailData = new Z7Mail();
            updatedMailData.setUnread(((Z7ClientMailChangeKey)changeKey).isUnread());
            
            if (((Z7ClientMailChangeKey)changeKey).m_sendReadReceipt) {
                updatedMailData.setReadReceiptPending(true);
            }
            
            itemChanged_forceUpdate((short) 256, folderIdentifier, mapItem, changeKey, updatedMailData);
        }else if(changeKey instanceof Z7ContactSyncItemChangeKey){
            Z7ClientContactSyncDataStore ds = (Z7ClientContactSyncDataStore)m_dataStores.get((short) 258);
            // Look up the local contact for the map item's record
            
            if(ds!=null){
                
                // Contact changes send the local contact found by the record id of the item's
                // native id; nothing is sent when the contact store is absent or the id is null.
                SDSyncItemIdentifier syncItemIdentifier = (SDSyncItemIdentifier)mapItem.getNativeId();
                Integer id = syncItemIdentifier.getId();
                
                if(id!=null){
                    itemChanged_forceUpdate((short) 258, null, mapItem, changeKey,
                    m_context.getContactManager().getLocalContact(id.toString(), m_accId));
                }
            }

        }else if(changeKey instanceof Z7CalendarSyncItemChangeKey){
            // Calendar changes are only logged; the handler is not called. A change key of any
            // other class is ignored.
            Z7ClientCalendarSyncDataStore ds = (Z7ClientCalendarSyncDataStore)m_dataStores.get((short) 257);
            if(ds!=null){
                Z7Logger.w(TAG, "itemChanged Calendar");
            }
        }
	}
	
	/**
	 * Calls the handler's itemChanged with flags 1 and a null fourth argument; does nothing when
	 * no handler is registered for contentId.
	 */
	private void itemChanged_forceUpdate(short contentId, Z7MailFolderIdentifier folderIdentifier, Z7SyncMapItem mapItem,Z7SyncItemChangeKey changeKey, Z7SyncItemData data){
	    Z7SyncContentHandler syncContentHandler = m_account.getSyncContentHandler(contentId);
        if (syncContentHandler != null)
        {
            syncContentHandler.itemChanged(folderIdentifier, mapItem.getNativeId(), changeKey,
                                           null, data, 1);
        }
	}
	
	/**
	 * Passes a newly added item to the sync content handler
	 * @param folderId
	 * @param fuid
	 * @param changeKey 
	 */
	public void itemAdded(Z7MailFolderIdentifier folderId, SDSyncItemIdentifier fuid, Z7SyncItemChangeKey changeKey)
	{
	    // Reported through the handler's itemChanged with no item data; nothing happens unless a
	    // syncable store exists for the item's content id.
	    Z7ClientSyncDataStore ds = getSyncDataStore(fuid.getContentId());
	    
	    if (ds != null)
	    {   
            final Z7SyncContentHandler syncContentHandler = m_account.getSyncContentHandler(fuid.getContentId());
            
            int flags = 0;
            
            // Calendar (257) and contact (258) items get flag bit 4; case 257 falls through into
            // 258's branch, and every other id leaves flags at 0.
            switch (fuid.getContentId())
            {
                case 257:
                case 258:
                    flags |= 4;
                default:
                    break;
            }
            
            if (syncContentHandler != null)
            {
                syncContentHandler.itemChanged(folderId, fuid, changeKey, null, null, flags);
            }
	    }
	    
	}

	/**
	 * @return the account id
	 */
	public int getAccountId()
	{
		// Reads the id from the account object, the same value kept in m_accId since construction.
		return m_account.m_id;
	}
    
    public boolean isSyncTaskActive()
    {
        // True when any of the handlers for content ids 256, 258 or 257 reports an active task or
        // a pending transaction.
        return isSyncTaskActive((short) 256)
            || isSyncTaskActive((short) 258)
            || isSyncTaskActive((short) 257);
    }
    
    private boolean isSyncTaskActive(final short contentId)
    {
        // A missing handler counts as inactive.
        final Z7SyncContentHandler syncContentHandler = m_account.getSyncContentHandler(contentId);
        return syncContentHandler != null
            && (((SDSyncServiceInfo)syncContentHandler.getServiceInfo()).isTaskActive()
                || syncContentHandler.isTransactionPending());
    }
    
    private void persistSyncIdCounter(final short contentId)
    {
        // Stored under "sync_id_counter_" plus the content id, e.g. "sync_id_counter_256"; the
        // counter must already be in m_currentSyncIds, since a missing entry cannot be unboxed to
        // int.
        final Z7DBSharedPreferences settings = Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), m_accId, m_account.getClientId());
        settings.edit().putInt("sync_id_counter_" + contentId, m_currentSyncIds.get(contentId)).commit();
        Z7Logger.v(TAG, "persisted the m_currentSyncId "+m_currentSyncIds.get(contentId));
    }
    
    private int getSyncIdCounter(final short contentId){
        int currentSyncId = -1;
        final Z7DBSharedPreferences settings = Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), m_accId, m_account.getClientId());
        // Reads the key that persistSyncIdCounter writes, falling back to -1 (START) when nothing
        // was saved.
        currentSyncId = settings.getInt("sync_id_counter_" + contentId, -1);
        Z7Logger.v(TAG, "retrieved sync id "+currentSyncId+" for contentId "+contentId);
        return currentSyncId;
    }
	
	/**
	 * Writes the in-memory log back as record contentId of store 5, where initializeDataStore read
	 * it from; does nothing when no log was loaded for that id. m_syncTxStores must already exist.
	 */
	public void commitSyncTxLog(final short contentId) throws Exception
	{
	    final int txLogId = contentId;
	    

	    final HashMap syncTxStore = (HashMap)m_syncTxStores.get(txLogId);
	    
	    if (syncTxStore != null)
	    {
	        final IntArrayMap txLog = (IntArrayMap)syncTxStore.get("tx_logs");
	        Z7Logger.d(TAG, "SAVING SYNC_TX_LOG:" + contentId + " " + 
	            SensitiveDataPrinter.getMaskedTxLog(txLog));
	        //persist the txlogs
	        m_context.getStore(5, m_accId).setRecord(txLogId, txLog);
	    }
	}
	
	/**
	 * Overwrites the persisted log with an empty map; the in-memory copy is unchanged, so a later
	 * commitSyncTxLog writes it back.
	 */
	public void oblitSyncTxLog(final short contentId) throws Exception
	{
	    final int txLogId = contentId;
	    
	    m_context.getStore(5, m_accId).setRecord(txLogId, new IntArrayMap());
	}
	
	/**
	 * Returns the live map holding "tx_logs", so changes made through it are what commitSyncTxLog
	 * saves; null if no log was loaded for contentId.
	 */
	public HashMap getTxStore(final short contentId)
	{
	    final int txLogId = contentId;
        return (HashMap)m_syncTxStores.get(txLogId);
	}
	
    public Z7Account getAccount()
    {
        return m_account;
    }
    
    /**
     * Lets each service clean up through onDestory before the maps are cleared.
     */
    public void onDestroy()
    {
        if(m_dataStores!=null)
        {
            for(Z7ClientService client : m_dataStores.values())
            {
                client.onDestory();
            }
        }
        
        destroyAllDataStore();
    }
}
