/*
 * Turns account and ping events into protocol tasks for one EAS account: each schedule method
 * builds a task that carries this handler and submits it, and several methods chain onto the next
 * step through callbacks. At login the account is validated, or, if the preferences already mark
 * it validated, its policies are downloaded. A settings sync on protocol 2007 and later is
 * followed by a forced folder hierarchy sync. A hierarchy sync can call back into a content sync,
 * which restores the saved folder list, keeps the syncable folders, puts type 2 folders first and
 * submits a sync task. The only shared state is the account, which supplies preferences, services
 * and the push flag.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.eas.entity.FolderSerializer;
import com.pelvitec.Z7.service.eas.task.SyncCallback;
import com.pelvitec.Z7.service.eas.task.IZ7TaskResultListener;
import com.pelvitec.Z7.service.eas.task.Z7AcknowledgePoliciesTask;
import com.pelvitec.Z7.service.eas.task.Z7DownloadPoliciesTask;
import com.pelvitec.Z7.service.eas.task.Z7FolderSyncTask;
import com.pelvitec.Z7.service.eas.task.Z7GalTask;
import com.pelvitec.Z7.service.eas.task.Z7SendEmailTask;
import com.pelvitec.Z7.service.eas.task.Z7SimpleEasTask;
import com.pelvitec.Z7.service.eas.task.Z7SyncTask;
import com.pelvitec.Z7.service.eas.task.Z7ValidateAccountTask;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.EasSyncService;
import com.pelvitec.eas.EasSyncServiceFactory;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.settings.EasSettings;
import com.pelvitec.eas.protocol.ping.IPingController;
import com.pelvitec.eas.protocol.provision.ProvisionData;
import com.pelvitec.eas.service.IActiveSyncService;
import com.pelvitec.eas.service.response.IEasSettingsResponseHandler;
import com.pelvitec.eas.task.SettingsTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * Event bridge for certain event happen at protocol layer incl. scheduling tasks.
 */
public class EasEventHandler {

	/**
	 * Account whose preferences, services and push flag the scheduling methods read; it is set
	 * only by the constructor.
	 */
	private EASAccount mEasAccount;
	private static final String TAG = "EasEventHandler";

	protected EasEventHandler(EASAccount easAccount) {
		mEasAccount = easAccount;
	}

	public EASAccount getAccount() {
		return mEasAccount;
	}

	/**
	 * Validation is skipped when the preferences already mark the account validated, and the same
	 * login info goes straight to policy download; otherwise the validation task is submitted.
	 */
	public void scheduleValidateAccount(RelayLoginNotificationInfo notificationInfo) {
		boolean accountValidated = mEasAccount.getEasAccountPreferences()
			.isAccountValidated();
		if (accountValidated) {
			scheduleDownloadPolicies(notificationInfo);
		} else {
			Z7ValidateAccountTask task = new Z7ValidateAccountTask(notificationInfo, this);
			task.submit();
		}
	}

	public void scheduleDownloadPolicies(RelayLoginNotificationInfo notificationInfo) {
		Z7DownloadPoliciesTask task = new Z7DownloadPoliciesTask(notificationInfo, this);
		task.submit();
	}

	public void scheduleAcknowledgePolicies(RelayLoginNotificationInfo notificationInfo) {
        // The acknowledge task gets whatever policy set the account preferences hold at the moment
        // of this call.
        ProvisionData policies = getAccount().getEasAccountPreferences()
        	.getAccountPolicies();
        Z7AcknowledgePoliciesTask task = new Z7AcknowledgePoliciesTask(notificationInfo, this,
		    policies);
		task.submit();
	}

	public void submitSettingsSync(final RelayLoginNotificationInfo notificationInfo) {
		final IActiveSyncService activeSyncService = mEasAccount.getActiveSyncService();
		// Servers below protocol 2007 get no Settings command and go straight to the forced folder
		// sync in the else branch.
		if (!activeSyncService.getConnectionManager().getEasConnectionInfo()
			.isProtocolVersionUnder2007()) {
			EasSettings easSettings = new EasSettings();
			easSettings.setDeviceInformation(mEasAccount.getDeviceInfo());
			IEasSettingsResponseHandler responseHandler = mEasAccount
				.getResponseHandlerFactory().createSettingsResponseHandler();
			SettingsTask settingsTask = new SettingsTask(activeSyncService, responseHandler,
				easSettings);
			// The settings command is wrapped as a chained task; only its success starts the
			// forced folder sync, and a failure schedules nothing further from here.
			Z7SimpleEasTask task = new Z7SimpleEasTask(SDTask.Type.EAS_CHAINED_TASK, mEasAccount,
				settingsTask, new IZ7TaskResultListener() {

					@Override
					public void taskCompleted() {
						// This resolves to the (boolean, info) overload, so the follow-up
						// hierarchy sync runs with sync reason 0 even when push is disabled.
						scheduleFolderSync(true, notificationInfo);
					}

					@Override
					public void taskFailed() {
					}
				});
			task.submit();
		} else {
			scheduleFolderSync(true, notificationInfo);
		}
	}

	/**
	 * This call is unforced, so nothing happens while push is disabled; the finished hierarchy
	 * sync then chains into a content sync with reason 0.
	 */
	public void scheduleFolderSync(RelayLoginNotificationInfo notificationInfo) {
		scheduleFolderSync(false, notificationInfo, 0);
	}
	
	/**
	 * Unlike the int overloads, this hands the hierarchy result to the caller's callback and
	 * chains no content sync itself.
	 */
	public void scheduleFolderSync(boolean force, RelayLoginNotificationInfo notificationInfo, SyncCallback folderSyncListener) {
		
		// A true force bypasses the push check; without it nothing is scheduled while push is off.
		if (!force && !mEasAccount.isEASPushEnabled()) {
			
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, TAG, "scheduleEmailsSync - push disabled.");
			}
			
			return;
		}
		
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, TAG, "scheduleEmailsSync - scheduling folder hierarchy sync.");
		}

		Z7FolderSyncTask task = new Z7FolderSyncTask(notificationInfo, this, folderSyncListener);
		task.submit();
	}
	
	public void scheduleFolderSync(boolean force, RelayLoginNotificationInfo notificationInfo) {
		scheduleFolderSync(force, notificationInfo, 0);
	}

	/**
	 * Used when there is no login info, so the folder sync task is built with a null notification.
	 */
	public void scheduleFolderSync(boolean force, int syncReason) {
		scheduleFolderSync(force, (RelayLoginNotificationInfo) null, syncReason);
	}
	
	/**
	 * The hierarchy sync's hasChanges result becomes alreadyHasChanges of a content sync that is
	 * not marked as ping-triggered, and the caller's syncReason is kept.
	 */
	public void scheduleFolderSync(boolean force, RelayLoginNotificationInfo notificationInfo, final int syncReason) {
		
		if (!force && !mEasAccount.isEASPushEnabled()) {
			
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, TAG, "scheduleFolderSync - push disabled.");
			}
			
			return;
		}
		
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, TAG, "scheduleEmailsSync - scheduling folder hierarchy sync.");
		}

		Z7FolderSyncTask task = new Z7FolderSyncTask(notificationInfo, this, new SyncCallback() {
			
			@Override
			public void folderSyncFinished(boolean hasChanges) {
				scheduleContentSync(false, hasChanges, true, syncReason);
			}
		});
		task.submit();
	}

	/**
	 * Called by PING controller after it detect changes via PING request.
	 * Check if Folder Hierarchy Sync or just content sync is required. 
	 * 
	 * @param folders - folder list 
	 */
	public void scheduleFolderSyncFromPingController(Folder[] folders) {
		
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, TAG, "scheduleEmailsSync - scheduling folder hierarchy sync from PING controller");
		}

		// No login info is passed; after the hierarchy sync, the listener decides whether to sync
		// the ping's folders or all syncable folders.
		Z7FolderSyncTask task = new Z7FolderSyncTask(null, this, new FolderSyncListenerTriggeredFromPingController(folders));
		task.submit();
	}

	public void scheduleSync(Folder[] folders) {
		
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, TAG, "scheduleEmailsSync - scheduling folders array sync");
		}
		
		Z7SyncTask task = new Z7SyncTask(folders, this);
		task.submit();
	}

	/**
	 * Called by PING controller after it detect changes via PING request.
	 * Sync only folders marked in ping request. 
	 * 
	 * @param folders - folder list 
	 */
	public void scheduleSyncFromPingController(Folder[] folders, boolean alreadyHasChanges, boolean folderHierarchySyncDone) {
		
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, TAG, "scheduleEmailsSync - scheduling folders array sync from PING controller: " +
					"alreadyHasChanges=" + alreadyHasChanges + ", folderHierarchySyncDone=" + folderHierarchySyncDone);
		}

		Z7SyncTask task = new Z7SyncTask(folders, this);
		// Marking the task as ping-triggered passes on whether changes were already found and
		// whether the hierarchy sync already ran.
		task.setTriggeredFromPingController(true, alreadyHasChanges, folderHierarchySyncDone);
		task.submit();
	}
	
	public void scheduleSync(List<Folder> folders) {
		scheduleSync(folders, 0);
	}

	public void scheduleSync(List<Folder> folders, int syncReason) {
		scheduleSync(folders, syncReason, false);
	}
	
	public void scheduleSync(List<Folder> folders, int syncReason, boolean forceWindowSize) {
		// The list is copied into a new array by toArray, so later changes to the list do not
		// reach the task.
		scheduleSync(folders.toArray(new Folder[] {}), syncReason, forceWindowSize);
	}
	
	public void scheduleSync(Folder [] folders, int syncReason, boolean forceWindowSize) {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, TAG, "scheduleEmailsSync - scheduling folders list sync");
		}
		
		Z7SyncTask task = new Z7SyncTask(folders, this, syncReason, forceWindowSize);
		task.submit();
	}

	public void scheduleContentSync(boolean scheduledFromPingController, boolean alreadyHasChanges, boolean folderHierarchySyncFinished) {
		scheduleContentSync(scheduledFromPingController, alreadyHasChanges, folderHierarchySyncFinished, 0);
	}

	public void scheduleContentSync(boolean scheduledFromPingController, boolean alreadyHasChanges, boolean folderHierarchySyncFinished, final int syncReason) {
		
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, TAG, "scheduleEmailsSync - execute sync of all syncable folders");
		}

		// A null restore result is treated as no saved folder list, so a hierarchy sync is
		// requested instead; that request is unforced and is dropped while push is disabled.
		List<Folder> serializedFolders = getFolderSerializer().restore();
		if (serializedFolders == null) {
			
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, TAG, "To syncable folders found. Probably the first sync attempt.");
			}
			scheduleFolderSync(null);
		} else {
			
			// Only folders whose isSyncable() is true are kept; an empty result still goes on to a
			// sync task that has no folders.
			LinkedList<Folder> folders = new LinkedList<Folder>(); 
			for (Folder folder : serializedFolders) {
				if (folder.isSyncable()) {
					folders.add(folder);
				}
			}
			
			// Sync inbox first
			Collections.sort(folders, new Comparator<Folder>() {
				@Override
				public int compare(Folder f1, Folder f2) {
					// Type 2 ranks 0 and every other type ranks 1, and Collections.sort is stable,
					// so types [5, 2, 3, 2] come out as [2, 2, 5, 3] with the rest in restored
					// order.
					int rank1 = f1.getType() == 2 ? 0 : 1;
					int rank2 = f2.getType() == 2 ? 0 : 1;
					return rank1 - rank2;
				}
			});
			
			// Ping-triggered runs use the array form, which carries the change flags; other runs
			// pass syncReason and leave the window size unforced.
			if (scheduledFromPingController) {
				Folder[] foldersArray = folders.toArray(new Folder[folders.size()]); 
				scheduleSyncFromPingController(foldersArray, alreadyHasChanges, folderHierarchySyncFinished);
			} else {
				scheduleSync(folders, syncReason);
			}
		}
	}

	private FolderSerializer getFolderSerializer() {
		// The serializer is fetched from the account preferences on each call rather than kept in
		// a field.
		return this.getAccount().getEasAccountPreferences().getFolderSerializer();
	}

	/**
	 * Sends an email.
	 * 
	 * @param email - email to be sent
	 */
	public void scheduleEmailSend(int replyTo,
	                              int sentItemsTo,
	                              EmailMessage email,
	                              int opCode)
	{
		Z7SendEmailTask task = new Z7SendEmailTask(replyTo, sentItemsTo, email, opCode, this);
		task.submit();
	}

	public int scheduleGalRequest(String filter) {
		Z7GalTask task = new Z7GalTask(this, filter);
		// The connection mode is set before submit, and the returned value is the task's token,
		// read after submitting.
		task.setConnectionMode(3);
		task.submit();
		return task.getToken();
	}

	public void scheduleDelayedPing() {
		getAccount().scheduleDelayedPing();
	}

	public void scheduleSinglePingRequest() {
		// While the task manager reports an EAS sync running, this only logs; otherwise the ping
		// controller is looked up through the service factory by the account's m_id.
		if (getAccount().getServiceContext().getTaskManager().isEASSyncRunning()) {
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, TAG, "EAS sync is already running. IAS notification ignored.");
			}
			
		} else {
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, TAG, "Scheduling a single PING request");
			}

			final EasSyncService syncService = EasSyncServiceFactory.getInstance().getEasService(mEasAccount.m_id);
			 
			final IPingController pingController = syncService.getPingController();
			pingController.scheduleSinglePingRequest();
		}
	}

	/**
	 * Callback for hierarchy syncs started by the ping controller: it holds the folders the ping
	 * flagged and, when the hierarchy sync ends, routes to either a targeted or a full content
	 * sync.
	 */
	private class FolderSyncListenerTriggeredFromPingController implements SyncCallback {
		
		private Folder [] m_syncList;
		
		public FolderSyncListenerTriggeredFromPingController(Folder[] syncList) {
			setSyncFolders(syncList);
		}

		public void setSyncFolders(Folder[] syncList) {

			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, TAG, "setSyncFolders()");
			}
			
			/*
			 * Print list of folders to sync triggered by "Push"
			 */
			
			if (null == syncList) {
				
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE, TAG, "The folders list is NULL");
				}
			} else {

				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE, TAG, "The folders list:");
				}
				
				// Entries are only logged here; null entries get a warning but stay in the stored
				// array.
				for(Folder folder : syncList) {
					
					if (null == folder) {
						if (Z7Logger.isLoggable(Level.WARNING)) {
							Z7Logger.log(Level.WARNING, TAG, " -- Folder is NULL in List!");
						}
					} else {
						
						if (Z7Logger.isLoggable(Level.FINE)) {
							Z7Logger.log(Level.FINE, TAG,
								" -- " + folder.getServerId() + ", " + folder.getCollectionClass());
						}
					}
				}
			}
			
			m_syncList = syncList;
		}
		
		@Override
		public void folderSyncFinished(boolean folderHierarchyChanged) {
			// A null or empty list means the ping named no folders, so every syncable saved folder
			// is synced; otherwise only the flagged folders are synced. Both calls mark the
			// hierarchy sync as done and pass its change flag as alreadyHasChanges.
			if ((m_syncList == null) || (m_syncList.length == 0)) {
				
				EasEventHandler.this.scheduleContentSync(true,
						folderHierarchyChanged, true);

			} else {
				
				EasEventHandler.this.scheduleSyncFromPingController(
						m_syncList, folderHierarchyChanged, true);
			}
		}
	}	
}
