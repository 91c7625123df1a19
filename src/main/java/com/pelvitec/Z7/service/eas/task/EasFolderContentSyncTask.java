/*
 * Syncs the content of a list of folders one at a time. It submits a SyncTask for each folder and
 * moves to the next as each one succeeds. execute starts at folders[0]. onSuccess(Object) applies
 * each response through a handler chosen by folder class, advances folderIndex, and completes the
 * scheduler after the last folder. onFailure may reset a folder's sync key and store its index
 * under value 31997; onSuccess() then reads that value to reschedule from that folder, and
 * otherwise subscribes the folders and chooses between a wider day-range sync, a hierarchy ping, a
 * delayed ping or restarting the sync state.
 */
package com.pelvitec.Z7.service.eas.task;

import android.os.Bundle;
import android.util.Log;

import com.pelvitec.Z7.service.EngineBridge;
import com.pelvitec.mail.service.eas.EasCalendarSyncContentHandler;
import com.pelvitec.Z7.service.eas.ContactsSyncHandler;
import com.pelvitec.mail.service.eas.EasContentHandler;
import com.pelvitec.mail.service.eas.EasEventHandler;
import com.pelvitec.mail.service.eas.EasSyncContentHandler;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.activesync.InvalidSyncKeyException;
import com.pelvitec.activesync.SyncException;
import com.pelvitec.eas.model.CollectionContext;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.FolderSyncSource;
import com.pelvitec.eas.model.SyncChanges;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.calendar.sync.SyncProperties;
import com.pelvitec.g.task.ItemType;
import com.pelvitec.g.task.SyncTask;
import com.pelvitec.token.Result;

import java.util.Arrays;
import java.util.logging.Level;

public class EasFolderContentSyncTask extends EasTask {


	/**
	 * Folders synced in order; onSuccess() may replace this with the tail that starts at a stored
	 * resync index.
	 */
	private Folder[] folders;
	/**
	 * Index of the folder whose SyncTask is in flight; onSuccess(Object) and onFailure both look
	 * up the folder at this index, and it is advanced only after a response has been handled.
	 */
	private int folderIndex = 0;
	/**
	 * checkHierarchy and pingDelayNeeded are set only through setSyncFlags, while changesReceived
	 * is also set when a response carries changes; onSuccess() uses all three to choose between a
	 * hierarchy ping, a delayed ping or restarting the sync state.
	 */
	private boolean checkHierarchy = false;
	private boolean pingDelayNeeded = false;
	private boolean changesReceived = false;
	/**
	 * Inverted when passed to the store: true here results in setGetChanges(false).
	 */
	private boolean fetchChanges;
	/**
	 * Copied into every content-update callback bundle and passed on to rescheduled syncs.
	 */
	private final int syncReason;


	/**
	 * Each handler is fetched from the account data store on first use by selectFolderHandler,
	 * then kept for the life of this task.
	 */
	private EasCalendarSyncContentHandler calendarHandler;
	private EasSyncContentHandler emailHandler;
	private ContactsSyncHandler contactsHandler;

	public EasFolderContentSyncTask(Folder[] folders, EasEventHandler handler, int syncReason, boolean fetchChanges) {
		super(SdTaskType.EAS_SYNC_CONTENT, handler);
		this.syncReason = syncReason;
		this.folders = folders;
		this.fetchChanges = fetchChanges;
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "Z7SyncTask", "The folders list:" + Arrays.toString(folders));
		}
		setFlags(3);
	}

	public EasFolderContentSyncTask(Folder[] folders, EasEventHandler handler) {
		this(folders, handler, 0, false);
	}

	@Override
	public void execute() {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "Z7SyncTask", "starting EAS sync for account: " + getEasAccount().email);
		}
		sendCallback(CallbackType.Z7_CALLBACK_CONTENT_UPDATE_STARTED);
		// Any pending delayed ping is cancelled and the sync state is stopped before the first
		// folder is submitted; onSuccess() later re-subscribes the folders and may start the state
		// again.
		getEasAccount().cancelDelayedPing();
		if (folders != null && folders.length > 0) {
			getSyncService().getState().stop();
			syncFolderContent(folders[0]);
		} else {
			sendCallback(CallbackType.Z7_CALLBACK_CONTENT_UPDATE_COMPLETED);
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, "Z7SyncTask", "No folders specified for sync! nothing to do.");
			}
			getScheduler().complete(this, Result.SUCCESS);
		}
	}

	@Override
	public void cancel() {
		// The completed callback goes out before the base cancel, pairing the started callback
		// from execute.
		sendCallback(CallbackType.Z7_CALLBACK_CONTENT_UPDATE_COMPLETED);
		super.cancel();
	}

	@Override
	public void onError(ActiveSyncException ex) {
		sendCallback(CallbackType.Z7_CALLBACK_CONTENT_UPDATE_COMPLETED);
		super.onError(ex);
	}

	@Override
	public void onSuccess(Object result) {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "Z7SyncTask", "sync of the folder content finished");
		}
		getTaskAccount().getAccount().cancelPendingReconnect();
		// A null result skips all processing and just moves on to the next folder.
		if (result != null) {
			SyncResponse response = (SyncResponse) result;
			// When the response asks for a resync its changes are not applied, but its collection
			// is still checked for changes.
			if (!response.isResyncRequired()) {
				FolderSyncSource handler = selectFolderHandler(folders[folderIndex].getFolderClass());
				if (handler == null) {
					// Only Email, Calendar and Contacts folders have a handler, so any other class
					// ends here with an exception.
					throw new RuntimeException("Content processing is not implemented");
				}
				handler.applyChange(folders[folderIndex], response);
			}
			SyncChanges changes = response.getCollection();
			if (changes != null && changes.hasChanges()) {
				changesReceived = true;
			}
		}
		// Example: with three folders, results for indexes 0 and 1 each submit the next folder;
		// the result for index 2 makes folderIndex 3, which sends the completed callback and
		// completes the task.
		folderIndex++;
		if (folderIndex < folders.length) {
			syncFolderContent(folders[folderIndex]);
		} else {
			sendCallback(CallbackType.Z7_CALLBACK_CONTENT_UPDATE_COMPLETED);
			getScheduler().complete(this, Result.SUCCESS);
		}

	}

	private void sendCallback(CallbackType callback) {
		Bundle bundle = new Bundle();
		bundle.putInt("account_id", getAccount().getAccountId());
		bundle.putInt("sync_reason", syncReason);
		super.sendCallback(callback, bundle);
	}

	private void syncFolderContent(Folder folder) {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "Z7SyncTask", "syncing folder content: " + folder.getName());
		}

		CollectionContext folderContext = new CollectionContext();
		folderContext.setOptions(folder);
		// The folder's content handler is passed as the context account, and for unsupported
		// classes it is null.
		folderContext.setAccount(selectFolderHandler(folder.getFolderClass()));
		folderContext.getStore().setGetChanges(!fetchChanges);

		SyncTask task = new SyncTask(folderContext);
		// A CacheFileFactory is attached only when sync is enabled on the account.
		if (getEasAccount().isSyncEnabled()) {
			task.setSyncHandler(new CacheFileFactory(getEasAccount()));
		}
		submitTask(task);
	}

	@Override
	protected void onSuccess() {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "Z7SyncTask", "Folder(s) content sync finished.");
		}
		// index of the folder to resync from, stored by onFailure
		Object storedValue = getValue(31997);
		// An Integer here is the index that onFailure stored after resetting a sync key; anything
		// else means a normal finish.
		if (storedValue instanceof Integer) {
			int resyncIndex = (Integer) storedValue;
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "Z7SyncTask", "resync of the folder(s) content needed");
			}
			Folder folder = folders[resyncIndex];
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "Z7SyncTask", "Resync needed for folder: " + folder.getServerId());
			}
			// Example: with five folders and resyncIndex 2, the new array holds folders[2..4]
			// (length 3); an index of 0 keeps the full list. The old full array is subscribed
			// before it is replaced.
			if (resyncIndex > 0 && resyncIndex < folders.length) {
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE, "Z7SyncTask", "resync needed not from the first folder. rebuilding folders array");
				}
				Folder[] newFolders = new Folder[folders.length - resyncIndex];
				System.arraycopy(folders, resyncIndex, newFolders, 0, newFolders.length);
				getSyncService().getState().subscribe(folders);
				folders = newFolders;
			}
			// The remaining list is rescheduled with the same sync reason, and this branch does
			// not start the sync state itself.
			getTaskAccount().scheduleListSyncWithType(Arrays.asList(folders), syncReason);
		} else {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "Z7SyncTask", "sync of all folders content finished.");
			}
			EngineBridge dispatcher = getAccount().getSession().getEngineBridge();
			dispatcher.sendCallback(dispatcher.buildCallback(CallbackType.Z7_CALLBACK_SYNC_ADAPTER_SYNC_DONE.getValue(), getAccount().getAccountId()), getAccount().getSourceId());

			// All synced folders are subscribed again before deciding what runs next.
			getSyncService().getState().subscribe(folders);
			boolean filteredSyncDone = false;
			// The first finished run marks the one-day sync done. If the truncation settings ask
			// for more than one day (for example 7), an all-folders sync is scheduled and the ping
			// choices below are skipped. With 1 day nothing extra is scheduled.
			if (!getEasAccount().getAccountPreferences().isOneDaySyncDone()) {
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "Z7SyncTask", "The initial 1 day sync done");
				}
				getEasAccount().getAccountPreferences().markOneDaySyncDone();
				SyncProperties properties = getEasAccount().getAccountPreferences().getTruncationSettings();
				if (properties.getFilteredDays() > 1) {
					if (Z7Logger.isLoggable(Level.INFO)) {
						Z7Logger.log(Level.INFO, "Z7SyncTask", "The customer requested sync of " + properties.getFilteredDays()
								+ " days. Scheduling sync for that period");
					}
					getTaskAccount().scheduleAllFoldersSyncWithCount(false, true, true, syncReason);
					filteredSyncDone = true;
				}
			}
			if (!filteredSyncDone) {
				// A hierarchy check with no changes received schedules a ping folder sync, or a
				// delayed ping when pingDelayNeeded is set; every other case starts the sync state
				// again.
				if (checkHierarchy && !changesReceived) {
					if (!pingDelayNeeded) {
						if (Z7Logger.isLoggable(Level.FINE)) {
							Z7Logger.log(Level.FINE, "Z7SyncTask", "no changes in folder. Most probably the folder hierarchy has changed.");
						}
						getTaskAccount().schedulePingFolderSync((Folder[]) null);
					} else {
						if (Z7Logger.isLoggable(Level.FINE)) {
							Z7Logger.log(Level.FINE, "Z7SyncTask", "Microsoft's bug 'http://support.microsoft.com/kb/923282' occured. delaying ping");
						}
						getTaskAccount().scheduleDelayedPing();
					}
				} else {
					getSyncService().getState().start();
				}
			}
		}
	}

	/**
	 * Maps a folder class to its handler, fetching and caching it on first use; classes other than
	 * Email, Calendar and Contacts return null.
	 */
	private FolderSyncSource selectFolderHandler(ItemType folderClass) {
		EasContentHandler handler = null;
		switch (folderClass) {
		case Email:
			if (emailHandler == null) {
				emailHandler = (EasSyncContentHandler) getAccount().getDataStore((short) 256);
			}
			handler = emailHandler;
			break;
		case Calendar:
			if (calendarHandler == null) {
				calendarHandler = (EasCalendarSyncContentHandler) getAccount().getDataStore((short) 257);
			}
			handler = calendarHandler;
			break;
		case Contacts:
			if (contactsHandler == null) {
				contactsHandler = (ContactsSyncHandler) getAccount().getDataStore((short) 258);
			}
			handler = contactsHandler;
			break;
		}
		return handler;
	}

	@Override
	protected boolean onFailure(ActiveSyncException ex) {
		// Both the sync-adapter done callback and the completed callback are sent first, whatever
		// the outcome; the method returns true only when the failure becomes follow-up work.
		EngineBridge dispatcher = getAccount().getSession().getEngineBridge();
		dispatcher.sendCallback(dispatcher.buildCallback(CallbackType.Z7_CALLBACK_SYNC_ADAPTER_SYNC_DONE.getValue(), getAccount().getAccountId()), getAccount().getSourceId());
		sendCallback(CallbackType.Z7_CALLBACK_CONTENT_UPDATE_COMPLETED);
		if (ex != null) {
			// An invalid sync key or code 400 is retried only while the handler returns a
			// non-empty key other than "0". In that case the folder's entry in the sync key map
			// becomes "0" and folderIndex is stored for onSuccess(). A null, empty or "0" key
			// gives up and falls through to false.
			if ((ex instanceof InvalidSyncKeyException) || (ex.getCode() == 400)) {
				Folder folder = folders[folderIndex];
				Log.d("Z7SyncTask", "invalid sync key or error 400 caught during folder '" + folder.getServerId() + "' sync key. code=" + ex.getCode());
				FolderSyncSource handler = selectFolderHandler(folder.getFolderClass());
				String prevSyncKey = handler.getFolderServerId(folder);
				if (prevSyncKey != null && prevSyncKey.length() > 0 && !prevSyncKey.equals("0")) {
					if (Z7Logger.isLoggable(Level.FINE)) {
						Z7Logger.log(Level.FINE, "Z7SyncTask", "previous sync key is: " + prevSyncKey + ". retrying full sync");
					}
					getEasAccount().getAccountPreferences().getSyncKeyMap().putKeyValue(folder.getServerId(), "0");
					putValue(31997, folderIndex);
					return true;
				} else {
					if (Z7Logger.isLoggable(Level.FINE)) {
						Z7Logger.log(Level.FINE, "Z7SyncTask", "previous sync key is: " + prevSyncKey + ". Sync was already tried");
					}
				}
			} else if (ex instanceof SyncException) {
				SyncException syncex = ((SyncException) ex);
				// Status 5 or 8 schedules a folder hierarchy sync and reports the failure as handled.
				if ((syncex.getStatus() == 5) || (syncex.getStatus() == 8)) {
					getTaskAccount().scheduleFolderHierarchySync(true, null, null);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isDuplicateOf(SDTask task) {
		if (super.isDuplicateOf(task)) {
			if (task instanceof EasFolderContentSyncTask) {
				EasFolderContentSyncTask sync = (EasFolderContentSyncTask) task;
				if (folders == null) {
					return (sync.folders == null) ? super.isDuplicateOf(task) : false;
				} else {
					return (sync.folders == null) ? false : Arrays.asList(folders).containsAll(Arrays.asList(sync.folders));
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "Z7SyncTask {folders=" + Arrays.toString(folders) + "}";
	}

	/**
	 * Parameters come in the order checkHierarchy, changesReceived, pingDelayNeeded, which differs
	 * from the assignment order below.
	 */
	public void setSyncFlags(boolean checkHierarchy, boolean changesReceived, boolean pingDelayNeeded) {
		this.checkHierarchy = checkHierarchy;
		this.pingDelayNeeded = pingDelayNeeded;
		this.changesReceived = changesReceived;
	}
}
