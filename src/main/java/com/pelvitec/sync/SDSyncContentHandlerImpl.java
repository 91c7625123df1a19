package com.pelvitec.sync;

import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.ClientContext;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Content handler that processes a received sync package one item per queued task, and estimates
 * progress across a batch of packages.
 */
public class SDSyncContentHandlerImpl extends Z7SyncContentHandlerImpl {
	public static final String TAG = "SDSyncContentHandlerImpl";

	/**
	 * Keys under which SDTask data is stored; the values must stay distinct so entries do not
	 * overwrite each other.
	 */
	public static final int TASK_DATA_HEADER = 4;
	public static final int TASK_DATA_TOKEN = 3;
	public static final int TASK_DATA_CONTENT_ID = 2;
	public static final int TASK_DATA_CONTENT_DATA = 5;
	public static final int TASK_DATA_RESULT = 11;
	public static final int TASK_DATA_CALL_TYPE = 6;
	public static final int TASK_DATA_RESULT_LIST = 7;
	public static final int TASK_DATA_SKIP_PROCESS_RESULT = 8;

	public static final int TASK_DATA_SYNC_CALL_TYPE = 10;
	public static final int TASK_DATA_SYNC_PACKAGE = 9;

	/** This value is used to determine whether the packet received is
	 *  the last of a batch */
	public boolean m_isLastPackage = true;

	/** Number of packages received for the last sync operation*/
	int m_receivedPackagesCount=0;

	/** The current sync package being processed. Set when a package is received, reset in endSyncTransaction()*/
	Z7SyncPackage m_currentSyncPackage;

	private final ClientContext m_context;
	private final Z7ClientSyncDataStore mClientDataStore;
	private final Object m_transactionPendingCountLock;

	public SDSyncContentHandlerImpl(ClientContext context, short contentId,  
			Z7TransactionalStore txMapStore, Z7ClientSyncDataStore Z7SyncDataStore, 
			Z7SyncServiceInfo Z7SyncServiceInfo, Z7SyncTxLog txLog, boolean retainDataOnSuccess) {
		super(contentId, txMapStore, Z7SyncDataStore, Z7SyncServiceInfo, txLog, retainDataOnSuccess);

		m_context = context;
		mClientDataStore = Z7SyncDataStore;
		m_transactionPendingCountLock = new Object();
	}

	/** This method is overidden so that we can get the intended size
	 * of the current package
	 */
	@Override
	public synchronized Z7Result beginSyncTransaction(int transactionEstimate) {
		
		/** We need to determine if the current package is the last
		 *  in a batch
		 *  */
		if (transactionEstimate == -1) {
			
			/** Get all the package's items */
			int packageItemsSize;
			// Assumes notifyObserverSyncPackageReceived has already set the current package; a
			// null package here throws.
			List<Z7SyncItem> itemList = m_currentSyncPackage.getItemList();
		
			if (itemList == null) {
				packageItemsSize = 0;
			} else {
				packageItemsSize = itemList.size();
			}

			/** A package with no items (if there was an error) does not
			 * change the count.
			 */
			if (packageItemsSize != 0) {
				// The previous package closed its batch, so this one starts a new batch and the
				// count restarts at 1.
				if (m_isLastPackage) {
					/** Reset packages count */
					m_receivedPackagesCount=1;
				}
				else {
					m_receivedPackagesCount++;
				}
				
				// Remembered for the next package and for getProcessedPercentage.
				m_isLastPackage = m_currentSyncPackage.isEndOfItemSet();
			}

			Z7Logger.i(TAG, "current package flags:" + (int) m_currentSyncPackage.getPackageFlags()+" size=" + packageItemsSize + " remaining=" + m_currentSyncPackage.getRemainingItemCount() + ", received packages:" + m_receivedPackagesCount);
		}
		return super.beginSyncTransaction(transactionEstimate);
	}

	@Override
	protected int increaseTransactionPendingCount() {
		// Guarded by a separate lock rather than this object's monitor, so the counter does not
		// wait on the synchronized transaction methods.
		synchronized (m_transactionPendingCountLock) {
			m_transactionPendingCount++;
			return m_transactionPendingCount;
		}
	}

	@Override
	protected int decreaseTransactionPendingCount() {
		synchronized (m_transactionPendingCountLock) {
			m_transactionPendingCount--;
			return m_transactionPendingCount;
		}
	}

	@Override
	public boolean isTransactionPending() {
		synchronized (m_transactionPendingCountLock) {
			return m_transactionPendingCount > 0;
		}
	}

	@Override
	public synchronized void notifyObserverSyncPackageReceived(Z7SyncPackage syncPackage) {
		super.notifyObserverSyncPackageReceived(syncPackage);

		// Set after the base notification; read later by beginSyncTransaction and
		// getProcessedPercentage.
		m_currentSyncPackage = syncPackage;
	}

	@Override
	public Z7Result endSyncTransaction() {
		synchronized (this) {
			m_currentSyncPackage = null;
			
			// The count survives between packages of one batch and is cleared only once the batch has
			// ended.
			if (m_isLastPackage) {
				m_receivedPackagesCount = 0;
			}
		}
		return super.endSyncTransaction();
	}

	/**
	 * Returns -1 when no package has been counted, otherwise an estimate from 0 to 100.
	 */
	public int getProcessedPercentage() {
		//not found
		int percentage = -1;
		//if received packages not initialized, something went wrong
		if (m_receivedPackagesCount != 0) {
			// While more packages are expected, the current package counts as half of the
			// remaining work.
			int totalPackageCount = m_isLastPackage ? 1 : 2;
			int currentTransactionPercentage = 0;

			/** Get current package's items */
			int packageItemsSize = 0;
			if (m_currentSyncPackage != null) {
				List<Z7SyncItem> currentItemList = m_currentSyncPackage.getItemList();
				if (currentItemList != null) {
					packageItemsSize = currentItemList.size();
				}
			}

			/** If there are items */
			if (packageItemsSize != 0) {
				int transactionPercentage = (int)(m_currentSyncPackage.getCurItemIndex() * 100 / packageItemsSize);
				currentTransactionPercentage = (int) (transactionPercentage / totalPackageCount);

				// Each earlier package halves the work left. Example: 2 packages received, not
				// last, item 5 of 10 gives 50, then 25, then 100 - 75/2 = 63.
				percentage = 100 - (100 - currentTransactionPercentage) / (int)Math.pow(2, m_receivedPackagesCount-1);
			}
			else {
				//are there more packages coming?
				if (m_isLastPackage) {
					//nope, we've finished, but need to make a last step (committing changes) so no 100%
					percentage = 99;
				}
				else {
					//we are waiting for more items, the transaction increase in a progressive way that leads to 100%
					// i.e., first package -> 50%, second one ->75%, third one ->88% and so on
					percentage = 100 - (100 / (int)Math.pow(2, m_receivedPackagesCount));
				}
			}
			Z7Logger.v(TAG, "transaction percentage=" + percentage + " package size:" + packageItemsSize);
		}

		return percentage;
	}

	public boolean hasPendingHighPriorityChanges(){
		Z7SyncTxLog txLog = getTxLog();

		if (txLog == null){
			return false;
		} else {
			List<IntArrayMap> changeList = txLog.getAllChanges((short) 0);

			// Returns on the first change in state 1 or 2 whose update type is high priority.
			for (int i=0; i<changeList.size(); i++){
				IntArrayMap changeItem = changeList.get(i);
				// item state 2 or 1 counts as pending
				if (2 == changeItem.getInt(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, 0) 
						|| 1 == changeItem.getInt(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM_STATE, 0)) {
					Z7SyncItem syncItem = (Z7SyncItem) changeItem.get(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_TX_LOG_ITEM);

					if (mClientDataStore.isHighPriority(syncItem.getUpdateType())){
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * firstTimeProcess false means the next task is always submitted.
	 */
	public boolean processSyncItem(SDTask task) {
		return processSyncItem(task, false);
	}

	/**
	 * Processes one item of the task's package, then queues either the next item or the
	 * end-of-data task. Returns true while items remain. The array arguments are shared holders,
	 * so results accumulate across the chained tasks.
	 */
	public boolean processSyncItem(SDTask task, boolean firstTimeProcess) {
		//list of items to process
		Z7Result[] errorCode = {Z7Result.Z7_OK};
		List<Z7SyncItemResult>[] resultList = (List<Z7SyncItemResult>[]) task.get(TASK_DATA_RESULT_LIST);
		Z7SyncItemResult[] skipProcessWithResult = (Z7SyncItemResult[]) task.get(TASK_DATA_SKIP_PROCESS_RESULT);
		Object token = task.get(TASK_DATA_TOKEN);
		int callType = task.getInt(TASK_DATA_SYNC_CALL_TYPE);
		Z7Result result = (Z7Result) task.get(TASK_DATA_RESULT);
		Z7SyncPackage syncPackage = (Z7SyncPackage)task.get(TASK_DATA_SYNC_PACKAGE);

		//we need to break down this process to avoid block of hundred items...
		Z7Logger.i(TAG,"processing one sync item");
		boolean ret = syncPackage.processReceivedData(this, errorCode, resultList, skipProcessWithResult);

		int delay = 0;
		SDTask nextTask;
		// false means the item list is exhausted.
		if (!ret) {
			//end of item list
			sendAllSyncItemResultsIfNeeded(token, callType, resultList);
			// and send next task
			nextTask = new SDTask(SDTask.Type.END_PROCESS_SYNC_DATA, task.getAccount());
			Z7Logger.i(TAG, "end process all sync data");
		} else {
			//set error code
			if (Z7Result.Z7_FAILED(errorCode[0])) {
				result = errorCode[0];
			}
			// continue processing
			nextTask = new SDTask(SDTask.Type.PROCESS_SYNC_ITEM, task.getAccount());
			nextTask.put(TASK_DATA_RESULT_LIST, resultList);
			nextTask.put(TASK_DATA_SKIP_PROCESS_RESULT, skipProcessWithResult);
			nextTask.put(TASK_DATA_SYNC_CALL_TYPE, callType);
			nextTask.put(TASK_DATA_RESULT, result);
			nextTask.put(TASK_DATA_SYNC_PACKAGE, syncPackage);
			delay = 1;	// need some delay for giving other process chance to run
		}

		// copy the rest data
		if (ret || !firstTimeProcess) {
			// Skipped only when called inline from processData and the list is already done; that
			// caller then returns Z7_OK itself and no END_PROCESS_SYNC_DATA task is queued.
			nextTask.setSubPriority(task.getSubPriority());
			nextTask.putInt(TASK_DATA_CONTENT_ID, (short) task.getInt(TASK_DATA_CONTENT_ID));
			nextTask.put(TASK_DATA_TOKEN, task.get(TASK_DATA_TOKEN));
			// do not save contentData since its complex
			nextTask.put(TASK_DATA_HEADER, (Z7TransportPacketHeader) task.get(TASK_DATA_HEADER));
			nextTask.put(TASK_DATA_CALL_TYPE, task.getInt(TASK_DATA_CALL_TYPE));

			// put next task to the queue
			m_context.getTaskManager().submitTaskDelayed(nextTask, delay);
		}

		return ret;
	}

	public synchronized Z7Result processData(Object token, byte[] contentData, int callType,
			SDTask task) {
		Z7Logger.i(TAG,"start to process whole sync package");
		callType = m_serviceInfo.getEnabledCallType(callType);
		Z7SyncPackage syncPackage = new Z7SyncPackage(this, (short) 0, 
				callType, m_syncMap.getDataStoreChangeCount());
		Z7Result result = Z7Result.Z7_OK;

		if (syncPackage == null) {
			result = Z7Result.Z7_E_OUT_OF_MEMORY;
		} else {
			syncPackage.setToken(token);

			result = syncPackage.deserialize(contentData);
			if (Z7Result.Z7_SUCCEEDED(result)) {
				// Single-slot holder carried from task to task.
				List<Z7SyncItemResult>[] resultList = new ArrayList[1];
				Z7SyncItemResult[] skipProcessWithResult = {null};
				SDTask nextTask = new SDTask(SDTask.Type.PROCESS_SYNC_ITEM, task.getAccount());

				nextTask.setSubPriority(task.getSubPriority());
				nextTask.putInt(TASK_DATA_CONTENT_ID, (short) task.getInt(TASK_DATA_CONTENT_ID));
				nextTask.put(TASK_DATA_TOKEN, task.get(TASK_DATA_TOKEN));
				// do not save contentData since its complex
				nextTask.put(TASK_DATA_HEADER, (Z7TransportPacketHeader) task.get(TASK_DATA_HEADER));
				nextTask.put(TASK_DATA_CALL_TYPE, task.getInt(TASK_DATA_CALL_TYPE));

				nextTask.put(TASK_DATA_RESULT_LIST, resultList);
				nextTask.put(TASK_DATA_SKIP_PROCESS_RESULT, skipProcessWithResult);
				nextTask.put(TASK_DATA_SYNC_CALL_TYPE, callType);
				nextTask.put(TASK_DATA_RESULT, result);
				nextTask.put(TASK_DATA_SYNC_PACKAGE, syncPackage);

				// More than one item is queued. Zero or one item is processed inline on this
				// thread.
				if (syncPackage.getItemList() != null && syncPackage.getItemList().size() > 1) {
					//queue the process items because itemList has more than one item
					m_context.getTaskManager().submitTask(nextTask);
					result = Z7Result.Z7_S_NOT_FINISHED;
				} else {
					// true means items remain and a continuation task is already queued, so the
					// caller is told the work is not finished.
					if (processSyncItem(nextTask, true)) {
						result = Z7Result.Z7_S_NOT_FINISHED;
					} else {
						result = Z7Result.Z7_OK;
					}
				}
			}
		}
		return result;
	}

	@Override
	protected synchronized void deliveryFailed(Object token, Z7Result result) {
		super.deliveryFailed(token, result);
		// Runs after the base handling. Only a socket send failure triggers a disconnect.
		if (Z7Result.Z7_E_SOCKET_SEND_FAILED.equals(result)) {
			Z7Logger.i(TAG, "Attempting to reset connection");
			m_context.getConnectionManager().scheduleDisconnect(false);
		}
	}

	public Z7Result checkForUpdates(int save) {
		return super.checkForUpdates();
	}


	@Override
	public final Z7Result checkForUpdates() {
		return checkForUpdates(0);}



}
