/*
 * Turns account sync triggers into Exchange ActiveSync tasks, each built and started with
 * finishTask. Folder content sync is usually a two-step chain: a FolderSyncTask refreshes the
 * hierarchy, and its callback (FolderSyncListener or SyncFoldersCallback) calls back into
 * scheduleAllFoldersSyncWithCount or scheduleFoldersSyncWithFlags, which create
 * EasFolderContentSyncTask instances. In scheduleFolderSync and scheduleFolderHierarchySync,
 * requests with userInitiated false are dropped while the account is not started. Ping
 * notifications go to the account's session, and GAL searches go to a GalSearchTask.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.service.eas.contact.FolderSerializer;
import com.pelvitec.Z7.service.eas.task.AcknowledgePoliciesTask;
import com.pelvitec.Z7.service.eas.task.EasSimpleTask;
import com.pelvitec.Z7.service.eas.task.DownloadPoliciesTask;
import com.pelvitec.Z7.service.eas.task.FolderSyncTask;
import com.pelvitec.Z7.service.eas.task.GalSearchTask;
import com.pelvitec.Z7.service.eas.task.EasValidateAccountTask;
import com.pelvitec.Z7.service.eas.task.EasFolderContentSyncTask;
import com.pelvitec.Z7.service.eas.task.EasSendEmailTask;
import com.pelvitec.Z7.service.eas.task.SyncCallback;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.SessionManager;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.contacts.ContactRecord;
import com.pelvitec.eas.protocol.provision.ProvisionData;
import com.pelvitec.g.session.ExchangeSession;
import com.pelvitec.g.session.callback.SettingsCallback;
import com.pelvitec.g.task.SettingsTask;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class EasEventHandler {

	
	private EasAccount account;
	
	protected EasEventHandler(EasAccount account) {
		this.account = account;
	}
	
	public EasAccount getAccount() {
		return account;
	}
	
	/**
	 * An active account goes straight to policy download; otherwise the account is validated
	 * first.
	 */
	public void runAccountSync(EasSyncRequest request) {
		if (account.getAccountPreferences().isActive()) {
			scheduleDownloadPolicies(request);
		} else {
			new EasValidateAccountTask(request, this).finishTask();
		}
	}
	
	public void scheduleDownloadPolicies(EasSyncRequest request) {
		new DownloadPoliciesTask(request, this).finishTask();
	}
	
	public void scheduleAcknowledgePolicies(EasSyncRequest request) {
		// The stored policy is loaded before the acknowledge task is built, so the task gets the
		// settings as they are at scheduling time.
		ProvisionData settings = getAccount().getAccountPreferences().loadPolicy();
		new AcknowledgePoliciesTask(request, this, settings).finishTask();
	}
	
	public void runChainedSync(EasSyncRequest request) {
		ExchangeSession session = account.getController();
		// Both branches end in a user-initiated folder sync for the same request. Version 2.5
		// devices start it now. Others first run a SettingsTask carrying the device info and start
		// the sync from EasSyncListener.end.
		if (session.getConnection().getDeviceInfo().isVersion25()) {
			scheduleSyncWithListener(true, request);
		} else {
			ContactRecord cr = new ContactRecord();
			cr.setName(account.buildDeviceInfo());
			
			ExchangeSession settingsSession = account.getController();
			SettingsCallback sc = account.getPingController().settingsCallback();
			
			SettingsTask st = new SettingsTask(settingsSession, sc, cr);
			
			new EasSimpleTask(SdTaskType.EAS_CHAINED_TASK, account,
					st, new EasSyncListener(this, request)).finishTask();
		}
	}
	
	public void scheduleEmailsSync(EasSyncRequest request) {
		// Not user-initiated, so nothing is scheduled while the account is not started. Count 0 is
		// what later reaches scheduleAllFoldersSyncWithCount.
		scheduleFolderSync(false, request, 0);
	}

	public void scheduleFolderHierarchySync(boolean userInitiated, EasSyncRequest request, SyncCallback callback) {
		if (!userInitiated) {
			if (!account.isStarted()) {
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE, "EasEventHandler", "scheduleEmailsSync - push disabled.");
				}
				return;
			}
		}
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "EasEventHandler", "scheduleEmailsSync - scheduling folder hierarchy sync.");
		}
		// Here the caller's callback decides what follows the hierarchy sync, whereas
		// scheduleFolderSync always uses a FolderSyncListener.
		new FolderSyncTask(request, this, callback).finishTask();
	}

	public void scheduleSyncWithListener(boolean userInitiated, EasSyncRequest request) {
		scheduleFolderSync(userInitiated, request, 0);
	}
	
	public void scheduleSyncForCount(boolean userInitiated, int count) {
		// A null request is passed on. The count later becomes the sync reason of the list sync.
		scheduleFolderSync(userInitiated, null, count);
	}
	
	/**
	 * count travels through FolderSyncListener to scheduleAllFoldersSyncWithCount after the
	 * hierarchy sync, and ends up as the FolderSyncTask flag. A null request is accepted.
	 */
	public void scheduleFolderSync(boolean userInitiated, EasSyncRequest request, int count) {
		if (!userInitiated) {
			if (!account.isStarted()) {
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE, "EasEventHandler", "scheduleFolderSync - push disabled.");
				}
				return;
			}
		}
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "EasEventHandler", "scheduleEmailsSync - scheduling folder hierarchy sync.");
		}
		new FolderSyncTask(request, this, new FolderSyncListener(this, count)).finishTask();
	}

	public void schedulePingFolderSync(Folder[] folders) {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "EasEventHandler", "scheduleEmailsSync - scheduling folder hierarchy sync from PING controller");
		}
		// There is no isStarted check here, so the task runs even when push is disabled.
		// SyncFoldersCallback then syncs the given folders or all of them.
		new FolderSyncTask(null, this, new SyncFoldersCallback(this, folders)).finishTask();
	}
	
	public void scheduleFoldersSync(Folder[] folders) {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "EasEventHandler", "scheduleEmailsSync - scheduling folders array sync");
		}
		new EasFolderContentSyncTask(folders, this).finishTask();
	}

	public void scheduleFoldersSyncWithFlags(Folder[] folders, boolean alreadyHasChanges, boolean folderHierarchySyncDone) {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "EasEventHandler", "scheduleEmailsSync - scheduling folders array " +
					"sync from PING controller: alreadyHasChanges=" + alreadyHasChanges + ", folderHierarchySyncDone="
					+ folderHierarchySyncDone);
		}
		
		EasFolderContentSyncTask t = new EasFolderContentSyncTask(folders, this);
		// The first sync flag is fixed to true; the other two are passed through from the caller.
		t.setSyncFlags(true, alreadyHasChanges, folderHierarchySyncDone);
		t.finishTask();
	}

	public void scheduleListSync(List folders) {
		scheduleListSyncWithType(folders, 0);
	}

	public void scheduleListSyncWithType(List folders, int syncReason) {
		scheduleListSyncWithFlag(folders, syncReason, false);
	}

	public void scheduleListSyncWithFlag(List folders, int syncReason, boolean

	fetchChanges) {
		// Every element must be a Folder, or toArray throws ArrayStoreException; a null list
		// throws NullPointerException.
		scheduleFoldersListSync((Folder[]) folders.toArray(new Folder[0]), syncReason, fetchChanges);
	}

	public void scheduleFoldersListSync(Folder[] folders, int syncReason, boolean

	fetchChanges) {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "EasEventHandler", "scheduleEmailsSync - scheduling folders list sync");
		}

		// syncReason and fetchChanges reach the task unchanged; the list path through
		// scheduleListSyncWithType passes fetchChanges false.
		new EasFolderContentSyncTask(folders, this, syncReason, fetchChanges).finishTask();
	}
	
	public void scheduleAllFoldersSync(boolean alreadyHasChanges, boolean folderHierarchySyncDone, boolean stateChanges) {
		scheduleAllFoldersSyncWithCount(alreadyHasChanges, folderHierarchySyncDone, stateChanges, 0);
	}

	public void scheduleAllFoldersSyncWithCount(
			boolean alreadyHasChanges, boolean folderHierarchySyncDone, boolean stateChanged, int count) {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "EasEventHandler", "scheduleEmailsSync - execute sync of all syncable folders");
		}
		
		List folders = getFolderStore().getFolders();
		// A null store list leaves nothing to filter, so a hierarchy sync with count 0 is started
		// if the account is started. This method is then re-entered from FolderSyncListener when
		// that sync completes.
		if (folders == null) {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "EasEventHandler", "To syncable folders found. Probably the first sync attempt.");
			}
			scheduleEmailsSync(null);
		} else {
			List syncableFolders = new LinkedList();
			
				Iterator it = folders.iterator();
				while (it.hasNext()) {
					Folder folder = (Folder)it.next();
					if (folder.isSyncable()) {
						syncableFolders.add(folder);
					}
				}
			
			// Collections.sort is stable, so folders the comparator ties keep the store's order.
			// An empty syncable list still schedules a task with no folders.
			Collections.sort(syncableFolders, new FolderComparator(this));
			if (alreadyHasChanges) {
				// Here folderHierarchySyncDone becomes the callee's alreadyHasChanges, and
				// stateChanged becomes its folderHierarchySyncDone.
				scheduleFoldersSyncWithFlags((Folder[]) syncableFolders.toArray(new Folder[syncableFolders.size()]),
						folderHierarchySyncDone, stateChanged);
			} else {
				// count is used as the sync reason, with fetchChanges false.
				scheduleListSyncWithType(syncableFolders, count);
			}
		}
	}

	private FolderSerializer getFolderStore() {
		return getAccount().getAccountPreferences().getFolderStore();
	}

	public void scheduleEmailSend(int reqId, int itemId, EmailMessage item, int folderId) {
		new EasSendEmailTask(reqId, itemId, item, folderId, this).finishTask();
	}
	
	/**
	 * Flags 3, as the base contact search sets. The task id is returned once finishTask returns.
	 */
	public int scheduleGalRequest(String query) {
		GalSearchTask task = new GalSearchTask(this, query);
		task.setFlags(3);
		task.finishTask();
		return task.getId();
	}

	public void scheduleDelayedPing() {
		// Delegates to the account, which owns the ping timing.
		getAccount().scheduleDelayedPing();

	}

	public void onPingNotification() {
		// A sync that is already pending covers this notification. Otherwise the session for this
		// account id is asked for an immediate ping.
		if (getAccount().getSession().getTaskManager().hasPendingSync()) {
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "EasEventHandler", "EAS sync is already running. " + "IAS notification ignored.");
			}
		} else {
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "EasEventHandler", "Scheduling a single PING request");
			}

			SessionManager.getInstance().getSession(account.accountId).getState().requestImmediatePing();
		}

	}
}
