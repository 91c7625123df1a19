/*
 * Abstract base for EAS content handlers that adds blocking hand-offs to the account's task
 * executor on top of SDSyncContentHandlerImpl. processReceivedItemInScheduler and getLocalChanges
 * each submit a Runnable, wait on a NotifiableObject for at most ten minutes, and return whatever
 * the Runnable stored, which is null if the wait ended first. Subclasses supply doGetLocalChanges.
 * requestFullItemRefresh also wipes the account's stored data and cache before it answers.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.IEasContentHandler;
import com.pelvitec.sync.SDSyncContentHandlerImpl;
import com.pelvitec.sync.SyncDefaults;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncItemResult;
import com.pelvitec.sync.Z7SyncServiceInfo;
import com.pelvitec.sync.Z7SyncTxLog;
import com.pelvitec.sync.Z7TransactionalStore;
import com.pelvitec.token.Result;

public abstract class EasSDSyncContentHandlerImpl extends SDSyncContentHandlerImpl
    implements IEasContentHandler {

    /*
     * Status codes to be used by sub-classes
     */
    public static final Integer STATUS_SUCCESS = Integer.valueOf(1);
    public static final Integer STATUS_MALFORMED_ITEM = Integer.valueOf(6);
    public static final Integer STATUS_CONFLICT = Integer.valueOf(7);

    /**
     * The EAS account associated with this handler
     */
    private EASAccount mAccount;

    public EasSDSyncContentHandlerImpl(EASAccount account,
                                       ClientContext clientContext,
                                       short handlerType,
                                       Z7TransactionalStore syncMap,
                                       Z7ClientSyncDataStore dataStore,
                                       Z7SyncServiceInfo syncServiceInfo,
                                       Z7SyncTxLog logToAdd,
                                       boolean useTxLog)
    {
        super(clientContext, handlerType, syncMap, dataStore, syncServiceInfo, logToAdd, useTxLog);
        mAccount = account;
    }

    public EASAccount getAccount() {
        return mAccount;
    }

	public SyncItemResult processReceivedItemInScheduler(
			final Object token,
			final SyncItem2 item) {
		
		// The flag on this object records completion, so a notify sent before the caller starts
		// waiting is not lost.
		final NotifiableObject lock = new NotifiableObject();
		
		// Using array of size 1 because multiple threads are eventually 
		// used so pointer have to be final
		final SyncItemResult[] result = new SyncItemResult[1];
		
		getAccount().getServiceContext().getTaskExecutor()
			.submitRunnableTask(new Runnable() {

			@Override
			public void run() {
				try {
					
					result[0] =
							processReceivedItem(token, item);
				} finally {
					// Notifying in finally wakes the caller even when processReceivedItem throws;
					// result[0] then stays null.
					synchronized(lock) {
						lock.setNotified();
						lock.notify();
					}
				}
			}
		});
		
		
		synchronized (lock) {
			// 10 * 60 * 1000 is 600000 ms. remaining is recomputed from the fixed deadline after
			// each wake, so a spurious wake-up does not restart the ten minutes.
			long deadline = System.currentTimeMillis() + 10 * 60 * 1000;
			long remaining = 10 * 60 * 1000;
			while (!lock.isNotified() && remaining > 0) {
				try {
					// On timeout or interrupt the wait ends early and result[0] may still be null.
					// The interrupt status is restored.
					lock.wait(remaining);
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
				remaining = deadline - System.currentTimeMillis();
			}
		}

		// Null here means the item was not processed in time, the wait was interrupted, or the
		// processing threw.
		return result[0];
	}

	/**
	 * mNotified is read and written only inside synchronized(lock) blocks in this class, which is
	 * what makes it visible across the waiting thread and the executor thread.
	 */
	class NotifiableObject {
		private boolean mNotified = false;
		
		public void setNotified() {
			mNotified = true;
		}
		
		public boolean isNotified() {
			return mNotified;
		}
	}
	
	@Override
	public ExchangeSyncContent getLocalChanges(final Folder folder) {
		
		// Same hand-off as processReceivedItemInScheduler, with doGetLocalChanges run on the
		// executor; the holder stays null on timeout, interrupt or exception.
		NotifiableObject lock = new NotifiableObject();
		final ExchangeSyncContent[] exchangeSyncContentHolder = new ExchangeSyncContent[1];
		
		getAccount().getServiceContext().getTaskExecutor().submitRunnableTask(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					
					exchangeSyncContentHolder[0] = doGetLocalChanges(folder);
				} finally {
					
					synchronized (lock) {
						lock.setNotified();
						lock.notify();
					}
				}
			}
		});

		synchronized (lock) {
			long deadline = System.currentTimeMillis() + 10 * 60 * 1000;
			long remaining = 10 * 60 * 1000;
			while (!lock.isNotified() && remaining > 0) {
				try {
					lock.wait(remaining);
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
				remaining = deadline - System.currentTimeMillis();
			}
		}
		
		return exchangeSyncContentHolder[0];
	}

	protected abstract ExchangeSyncContent doGetLocalChanges(Folder folder);

	/**
	 *  Same as SDSyncContentHandlerImpl.requestFullItemRefresh() but additionally clears
	 *  the EAS account data and the EAS cache.
	 *  
	 * @return Result
	 */
	@Override
	public synchronized Result requestFullItemRefresh()
	{
	    //reset the sync map, data store, and client data store
	    m_syncMap.resetAll();
	    getDataStore().resetData();

	    // reset the change count if on the client
	    if (m_handlerType == SyncDefaults.Z7_SYNC_HANDLER_CLIENT) {
	        m_syncMap.setDataStoreChangeCount(0);
	    }

	    // Account data and cache are cleared after the sync map and data store, and the refresh
	    // response is sent only after all of these resets have run.
	    getAccount().getEasAccountPreferences().clearAccountData();
	    getAccount().getCache().deleteAllData();

	    return sendFullItemRefreshResponse();
	}				
		
}
