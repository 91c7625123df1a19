/*
 * Synchronizes the account's folder hierarchy with the server. execute sends a SyncTask that
 * carries the stored hierarchy sync key. On success, onSuccess saves the returned key, applies
 * login settings, hands new, changed and deleted folders to a handler chosen by folder class,
 * saves the hierarchy, reports new folders and tells the callback whether anything changed. When
 * the server rejects the key, onFailure resets it and every folder's key to "0" and sets flag
 * 61035, so the same success path schedules an email sync instead.
 */
package com.pelvitec.Z7.service.eas.task;

import android.util.Log;

import com.pelvitec.eas.EasException;
import com.pelvitec.mail.service.eas.AccountPreferences;
import com.pelvitec.mail.service.eas.EasEventHandler;
import com.pelvitec.mail.service.eas.EasSyncRequest;
import com.pelvitec.Z7.service.eas.contact.FolderItemMapper;
import com.pelvitec.Z7.service.eas.contact.FolderSync;
import com.pelvitec.Z7.service.eas.keymap.KeyStore;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.reporting.helpers.EmailReportHelper;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.activesync.InvalidSyncKeyException;
import com.pelvitec.activesync.SyncSession;
import com.pelvitec.eas.model.CollectionContext;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.SyncChanges;
import com.pelvitec.eas.model.SyncItem;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.g.task.SyncTask;

import java.util.List;
import java.util.logging.Level;

public class FolderSyncTask extends ProvisioningTask
{
	/**
	 * These initializers run after the EasTask constructor has set the task account, which
	 * getEasAccount relies on.
	 */
	private final AccountPreferences provisioningRunner = getEasAccount().getAccountPreferences();
	/**
	 * Optional: it is told at the end of onSuccess whether the hierarchy changed, and it is
	 * skipped when null.
	 */
	private SyncCallback callback;
	private FolderSync folderHandler = new FolderSync(getEasAccount());
	private FolderSync serverFolderHandler = new FolderItemMapper(getEasAccount());

	public FolderSyncTask(EasSyncRequest account, EasEventHandler taskAccount, SyncCallback callback) 
	{
		super(SdTaskType.EAS_FOLDER_SYNC, taskAccount, account);
		this.callback = callback;
	}

	@Override
	public void execute() 
	{
		getEasAccount().cancelDelayedPing();
		
		CollectionContext context = new CollectionContext();
		String key = provisioningRunner.getSyncKeyMap().getStoredKey();
		context.setSyncKey(key);
		
		SyncSession service = getSyncService();
		// Without a sync session or its state, nothing is submitted and only a log line is
		// written.
		if(service != null && service.getState() != null) 
		{
			service.getState().interrupt();
			SyncTask task = new SyncTask(context);
			
			if(getEasAccount().isHotmailServer())
			{
				task.setSyncHandler(new CacheFileFactory(getEasAccount()));
			}
			submitTask(task);
		}
		else
		{
			if (Z7Logger.isLoggable(Level.FINE))
			{
				Z7Logger.log(Level.FINE, "Z7EasProvisioningTask", "account was probably deleted. Cannot find sync service or ping controller");
			}
		}
	}

	@Override
	protected void onSuccess()
	{
		if (Z7Logger.isLoggable(Level.FINE))
		{
			Z7Logger.log(Level.FINE, "Z7EasProvisioningTask", "Folder hierarchy sync finished.");
		}
		
		// set by onFailure() when the sync keys were reset
		if (getBoolean(61035, false))
		{
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "Z7EasProvisioningTask", "resync of the folder hierarchy needed");
			}
			// In this case onError stored no failure under 10009, so no response is read; an email
			// sync is scheduled for the same request instead.
			getTaskAccount().scheduleEmailsSync(getSyncRequest());
		}
		else
		{
			SyncResponse response = (SyncResponse) getValue(10009);
			
			String key = response.getSyncKey();
			// The new key is saved before any changes are applied.
			provisioningRunner.getSyncKeyMap().setStoredKey(key);
			SyncChanges changes = response.getCollection();
			
			// A response without a collection leaves settings and folders untouched, and the
			// callback is not called.
			if(changes != null)
			{
				applyAccountSettings();
	
				getAccount().getServiceDataStore((short) 256);
				
				if(changes.hasChanges()) 
				{
					applyHierarchyChanges(changes);
				}
				
				if(callback != null)
				{
					callback.onComplete(changes.hasChanges());
				}
			}
		}
	}
	

	private void applyHierarchyChanges(SyncChanges hierarchyAdapter)
	{
		if (Z7Logger.isLoggable(Level.INFO))
		{
			Z7Logger.log(Level.INFO, "Z7EasProvisioningTask", "Folder hierarchy has changed. Saving...");
		}
		
		// The raw List cast lets the untyped item lists be iterated as Folder; an item of another
		// type throws ClassCastException here.
		for (Folder folder : (List<Folder>) (List) hierarchyAdapter.getNewItems())
		{
			if (Z7Logger.isLoggable(Level.INFO))
			{
				Z7Logger.log(Level.INFO, "Z7EasProvisioningTask", " -- folder remotely added. " + folder.getServerId() + ", " + folder.getName() );
			}
			// Folders whose class has no handler, such as contacts, skip this step but are still
			// passed to saveFolders with the rest of the changes.
			FolderSync handler = selectFolderHandler(folder);
			if (handler != null)
			{
				handler.syncFolder(folder);
			}
		}
		
		// update existing folders
		for (Folder folder : (List<Folder>) (List) hierarchyAdapter.getUpdatedItems())
		{
			if (Z7Logger.isLoggable(Level.INFO))
			{
				Z7Logger.log(Level.INFO, "Z7EasProvisioningTask", " -- folder remotely changed. " + folder.getServerId() + ", " + folder.getName());
			}
			FolderSync handler = selectFolderHandler(folder);
			if (handler != null)
			{
				handler.deleteFolder(folder);
			}
		}
		
		for (Folder folder : (List<Folder>) (List) hierarchyAdapter.getDeletedItems())
		{
			if (Z7Logger.isLoggable(Level.INFO))
			{
				Z7Logger.log(Level.INFO, "Z7EasProvisioningTask", " -- folder remotely deleted. " + folder.getServerId());
			}
			
			// The handler is chosen from the locally stored copy, found by server id, so a
			// deletion for a folder that is not stored locally reaches no handler.
			Folder existingFolder = getEasAccount().getAccountPreferences().getFolderStore().findFolderByServerId(folder.getServerId());
			
			if(existingFolder != null && selectFolderHandler(existingFolder) != null)
			{
				selectFolderHandler(existingFolder).lookupFolder((SyncItem) folder);
			}
		}
		
		// Folders are saved only after every handler has run.
		provisioningRunner.getFolderStore().saveFolders(hierarchyAdapter);
		
		reportFolders(TransferResult.OK, (List) hierarchyAdapter.getNewItems());
	}
	
	private FolderSync selectFolderHandler(Folder folder)
	{
		FolderSync handler = null;
		// By the folder's kind: calendar folders go to the FolderItemMapper handler, mail folders
		// to the plain FolderSync one; a contacts folder is no mail folder and gets none.
		switch (folder.getFolderClass())
		{
		case Calendar:
			handler = serverFolderHandler;
			break;
		
		case Email:
			handler = folderHandler;	
		}
		
		return handler;
	}
	
	private void reportFolders(TransferResult status, List<Folder> newFolders) 
	{
		// One new-folder report is made for each new hierarchy folder that is not in the stored
		// folder list; with no new folders, nothing is reported.
		if(newFolders != null && !newFolders.isEmpty()) 
		{
			List<Folder> folders = provisioningRunner.getFolderStore().getFolders();
			
			EmailReportHelper helper = getAccount().getReporter().getEmailHelper();
			for(Folder f : newFolders) 
			{
				if(f.isHierarchyFolder() && (folders == null || !folders.contains(f))) 
				{
					helper.reportEmailNewFolder(status);
				}
			}
		}
	}
	
	@Override
	protected boolean onFailure(ActiveSyncException exception)
	{
		// true tells resolveFailure that the error was handled, so onError completes the task as
		// SUCCESS and onSuccess takes the resync branch.
		boolean restarted = true;
		
		//restart sync if previous SyncKey was invalid
		if(exception != null && (exception instanceof InvalidSyncKeyException || exception.getCode() == EasException.CODE_HTTP_BAD_REQUEST))
		{
			Log.d("Z7EasProvisioningTask", "invalid sync key or error 400 caught during folder hierarchy sync key. code=" + exception.getCode());
			KeyStore keyMap = this.provisioningRunner.getSyncKeyMap();
			String previousSyncKey = keyMap.getStoredKey();
			// Example: a stored key "12" is reset to "0" together with every stored folder's key,
			// and the flag is set. A key that is null, empty or already "0" means a full sync was
			// already tried, so false lets the normal failure handling run.
			if(previousSyncKey != null && previousSyncKey.length() > 0 && !previousSyncKey.equals("0"))
			{
				if (Z7Logger.isLoggable(Level.FINE))
				{
					Z7Logger.log(Level.FINE, "Z7EasProvisioningTask", "previous sync key is: " + previousSyncKey +". retrying full sync");
				} 
				keyMap.setStoredKey("0");
				
				List<Folder> categoriesList = provisioningRunner.getFolderStore().getFolders();
				if (categoriesList != null)  {
					for (Folder el: categoriesList) {
						keyMap.putKeyValue(el.getServerId(), "0");
					}
				}
				putValue(61035, Boolean.TRUE);
			}
			else
			{
				if (Z7Logger.isLoggable(Level.FINE))
				{
					Z7Logger.log(Level.FINE, "Z7EasProvisioningTask", "previous sync key is: " + previousSyncKey + ". Sync was already tried");
				}
				restarted = false;
			}
		}
		else
		{
			restarted = false;
		}
		
		return restarted;
	}
}
