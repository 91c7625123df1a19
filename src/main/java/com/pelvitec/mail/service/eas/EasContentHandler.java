/*
 * Base sync handler for an Exchange ActiveSync account that runs blocking work on the account
 * session's task executor. runWithWait and getChanges each give a waiting runnable a fresh
 * CompletionFlag and a one-slot result array. They then block on the flag until the runnable fills
 * the slot and signals, or until the wait runs out. Subclasses supply fetchChanges, which those
 * runnables invoke on the executor thread. startSync clears local and account state before
 * delegating to the base class.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.service.account.SyncDataStore;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.FolderSyncSource;
import com.pelvitec.eas.model.SyncChanges;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.token.Result;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.SyncContentHandler;
import com.pelvitec.sync.SyncDefaults;
import com.pelvitec.sync.SyncItem;
import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncItemResult;
import com.pelvitec.sync.SyncMarker;
import com.pelvitec.sync.SyncServiceInfo;
import com.pelvitec.sync.TransactionLog;

public abstract class EasContentHandler extends SyncContentHandler implements FolderSyncSource {

	
	public final static Integer ONE = 1;
	public final static Integer SIX = 6;
	public final static Integer SEVEN = 7;
	
	private EasAccount account;

	public EasContentHandler(
			EasAccount account,
			ClientContext serviceClient,
			short syncType,
			SyncMarker syncMarker,
			SyncDataStore dataStore,
			SyncServiceInfo serviceInfo,
			TransactionLog transactionLog,
			boolean queueSync) {
		super(serviceClient, syncType, syncMarker, dataStore, serviceInfo, transactionLog,
                queueSync);
		this.account = account;
	}
	
	public EasAccount getAccount() {
		return account;
	}

	
	public SyncItemResult runWithWait(final Object itemService, final SyncItem2 item) {
		final CompletionFlag flag = new CompletionFlag(this);
		// A one-element array lets the runnable hand its result back. The slot stays null if the
		// work throws or the wait ends first.
		final SyncItemResult[] result = new SyncItemResult[1];
		getAccount().getSession().getTaskExecutor().submitRunnable(new WaitingObjectRunnable(this, result, itemService, item, flag));

		// The loop tests isDone while holding the flag's lock. A runnable that finishes before
		// this block starts is therefore not missed, and the wait is skipped entirely.
		synchronized (flag) {
			long deadline = System.currentTimeMillis() + 60 * 10000;
			long remaining = 60 * 10000;
			while ( flag.isDone() == false && remaining > 0 )
	        {
	            try
	            {
	                // 60 * 10000 = 600000 ms, i.e. ten minutes. On timeout or interrupt the method
	                // goes on to return whatever result[0] holds; the interrupt status is restored.
	                flag.wait(remaining);
	            }
	            catch (InterruptedException e)
	            {
	                Thread.currentThread().interrupt();
	                break;
	            }
	            // Recomputed after every wakeup so that a spurious or early return only waits out
	            // the rest. For example, a wakeup after 200000 ms leaves 400000 ms.
	            remaining = deadline - System.currentTimeMillis();
	        }
		}
		
		return result[0];
	}
	
	@Override
	public SyncChanges getChanges(final Folder folder) {
		final CompletionFlag flag = new CompletionFlag(this);
		final SyncChanges[] result = new SyncChanges[1];
		getAccount().getSession().getTaskExecutor().submitRunnable(new WaitingFolderRunnable(this, result, folder, flag));

		synchronized (flag) {
			long deadline = System.currentTimeMillis() + 60 * 10000;
			long remaining = 60 * 10000;
			while ( flag.isDone() == false && remaining > 0 )
	        {
	            try
	            {
	                flag.wait(remaining);
	            }
	            catch (InterruptedException e)
	            {
	                Thread.currentThread().interrupt();
	                break;
	            }
	            // Same deadline handling as in runWithWait, with the result coming from
	            // fetchChanges through WaitingFolderRunnable.
	            remaining = deadline - System.currentTimeMillis();
	        }
		}
		
		return result[0];
	}
	
	@Override
	public synchronized Result pruneItem(SyncItem item, ItemKey key, short protocolType) {
		return Result.UNSUPPORTED;
	}

	/**
	 * Invoked from WaitingFolderRunnable on the executor thread while getChanges blocks.
	 */
	protected abstract SyncChanges fetchChanges(Folder folder);

	/**
	 * Synchronized like pruneItem, so a reset cannot overlap another synchronized call on this
	 * handler.
	 */
	@Override
	public synchronized Result startSync() {
		// The sync map and store are reset, the change count goes back to 0 only for sync type
		// ZERO, then the account's stored EAS data and cache are cleared, before the base sends
		// the full refresh request.
		getSyncMap().flush();

        getDataStore().reset();
        
        if ( this.syncType == SyncDefaults.ZERO )
        {
            getSyncMap().getItemAt(0);
        }
        getAccount().getAccountPreferences().clearAll();
        
        getAccount().getServices().deleteAllData();
        
        return super.startSync();
	}
}
