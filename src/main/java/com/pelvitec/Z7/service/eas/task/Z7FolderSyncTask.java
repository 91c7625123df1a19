/*
 * Synchronizes the account's folder hierarchy with the Exchange server and applies the remote
 * folder changes to local storage. execute() stops pinging and sends a sync request carrying the
 * stored hierarchy sync key. On success, handleSDTaskFinished() saves the new key, routes each
 * added, changed or deleted folder to a calendar or general folder mapper, updates the folder
 * store and informs the listener. When the server rejects the sync key,
 * handleTaskSpecificExceptions() resets the stored keys to "0" and sets the RESYNC_NEEDED flag,
 * which turns the failure into a success path that schedules a fresh folder sync.
 */
package com.pelvitec.Z7.service.eas.task;

import android.util.Log;

import com.pelvitec.Z7.service.eas.EASAccountPreferences;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.eas.entity.CalendarFolderMapper;
import com.pelvitec.Z7.service.eas.entity.FolderMapper;
import com.pelvitec.Z7.service.eas.keymap.KeyStore;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.reporting.helpers.EmailReportHelper;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasInvalidSyncKeyException;
import com.pelvitec.eas.EasSyncService;
import com.pelvitec.eas.protocol.entity.EasSyncRequest;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.util.Failure;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class Z7FolderSyncTask extends Z7EasProvisioningTask {

    private EasFolderSyncListener m_easFolderSynclistener;
    private FolderMapper m_calendarFolderMapper;
    private FolderMapper m_folderMapper;
	/**
	 * Task-data key for the flag set by handleTaskSpecificExceptions(). It is read with a false
	 * default, so a run that never set it proceeds normally.
	 */
	private static final int RESYNC_NEEDED = 61035;

	private final EASAccountPreferences mPrefs;

    public Z7FolderSyncTask(com.pelvitec.mail.service.eas.EasSyncRequest relayLoginInfo, EasEventHandler easEventHandler,
            EasFolderSyncListener folderSyncListener) {

        super(SDTask.Type.EAS_FOLDER_SYNC, easEventHandler, relayLoginInfo);
        mPrefs = getEasAccount().getEasAccountPreferences();
        m_folderMapper = new FolderMapper(getEasAccount());
        m_calendarFolderMapper = new CalendarFolderMapper(getEasAccount());
        m_easFolderSynclistener = folderSyncListener;
    }

    @Override
    public void execute() throws EasException {
	    getEasAccount().cancelDelayedPing();
		EasSyncRequest<Folder> request = new EasSyncRequest<Folder>();
		request.setSyncKey(mPrefs.getSyncKeyMapper().getFolderHierarchySyncKey());
		EasSyncService easSyncService = getSyncService();
		// When the sync service or its ping controller is absent, the method returns before any
		// EAS task is executed.
		if(easSyncService == null || easSyncService.getPingController() == null) {
			if(Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, TAG, "account was probably deleted. Cannot find sync service or ping controller");
			}
			return;
		}
	    easSyncService.getPingController().stop();
		ExchangeSyncTask exchangeSyncTask = new ExchangeSyncTask(request);
        if(getEasAccount().isHotmail()) {
            exchangeSyncTask.setAttachmentPathCalculator(new AttachmentPathCalculator(getEasAccount()));
        }
		executeEasTask(exchangeSyncTask);
    }

    @Override
	protected void handleSDTaskFinished() {

		/* Check if we are finished or if we need to process the result */
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, TAG, "Folder hierarchy sync finished.");
		}

		// This check must come before the response is read. After a handled sync key error, the
		// base class stores a null Failure under key 10009 and reports Z7_OK, so no response
		// object is there.
		if (getBoolean(RESYNC_NEEDED, false)) {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, TAG, "resync of the folder hierarchy needed");
			}

			/* Resync is needed. Re-use the request info */
			EasEventHandler handler = getEasEventHandler();
			handler.scheduleFolderSync(getRelayLoginNotificationInfo());
			return;
		}

		/* Package the response */
		@SuppressWarnings("unchecked")
		EasSyncResponse<Folder> response = (EasSyncResponse<Folder>) get(10009);

		/*
		 * Store sync key
		 */
        mPrefs.getSyncKeyMapper().putFolderHierarchySyncKey(response.getSyncKey());

        // The new hierarchy key is saved above even when the response has no commands. With null
        // commands, relay login is not finished and the listener is not called.
        final ExchangeSyncContent<Folder> foldersList = response.getCommands();

        if (foldersList != null) {
            finishRelayLogin();
            getAccount().initDataStoreAndSyncHandler((short) 256);

            if(foldersList.hasChanges()) {
                saveContent(foldersList);
            }

            // The listener is called whether or not anything changed, and its argument tells it
            // whether folders were saved.
            if (m_easFolderSynclistener != null) {
                m_easFolderSynclistener.folderSyncFinished(foldersList.hasChanges());
            }
        }
    }

	/**
	 * Saves the synced content to database
	 * 
	 * @param foldersList
	 */
    private void saveContent(ExchangeSyncContent<Folder> foldersList) {
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, TAG, "Folder hierarchy has changed. Saving...");
		}

        // New folders are added before changed ones are applied and deleted ones removed. The
        // folder store itself is updated only after all three lists are handled.
        final Iterator<Folder> iterator = foldersList.getNewItems().iterator();
        while(iterator.hasNext()) {
    		Folder newItem = iterator.next();
    		if (Z7Logger.isLoggable(Level.INFO)) {
    			Z7Logger.log(Level.INFO, TAG, " -- folder remotely added. " + newItem.getServerId() + ", " + newItem.getCollectionClass());
    		}
    		selectFolderMapper(newItem).addItem(newItem);
    	}

    	Iterator<Folder> it = foldersList.getChanged().iterator();
    	while(it.hasNext()){
    		Folder changedItem = it.next();
    		if (Z7Logger.isLoggable(Level.INFO)) {
    			Z7Logger.log(Level.INFO, TAG, " -- folder remotely changed. " + changedItem.getServerId() + ", " + changedItem.getCollectionClass());
    		}
    		selectFolderMapper(changedItem).changeItem(changedItem);
    	}

    	it = foldersList.getDeleted().iterator();
    	while(it.hasNext()){
    		Folder deletedItem = it.next();
    		if (Z7Logger.isLoggable(Level.INFO)) {
    			Z7Logger.log(Level.INFO, TAG, " -- folder remotely deleted. " + deletedItem.getServerId());
    		}
    		// The mapper for a deletion is chosen from the stored copy of the folder, read before
    		// the store is updated below. A deleted id with no stored folder is skipped.
    		Folder folder = getEasAccount().getEasAccountPreferences().getFolderSerializer().getFolder(deletedItem.getServerId());
    		if(folder != null) {
    		    selectFolderMapper(folder).deleteItem(deletedItem);
    		}
    	}

    	/* Finally update the folder persistent store */
    	mPrefs.getFolderSerializer().update(foldersList);

    	reportFolderReceived(TransferResult.OK, foldersList.getNewItems());
    }

    private FolderMapper selectFolderMapper(Folder f) {
    	
    	FolderMapper folderMapper = null;
    	
    	// Calendar folder types use the calendar mapper
    	switch(f.getType()){
    	// Every type value other than these two falls to the general folder mapper.
    	case 8:
    	case 13:
    		folderMapper = m_calendarFolderMapper;
    		break;
    	default:
    		folderMapper = m_folderMapper;
    		break;
    	}
    	return folderMapper;	
    }

    /**
     * Reports one new-folder event for each regular email folder not found in the restored folder
     * list. A null or empty list of new items reports nothing.
     */
    private void reportFolderReceived(TransferResult status, List<Folder> items) {
        if(items == null || items.isEmpty()) {
            return;
        }
        List<Folder> existedFolders = mPrefs.getFolderSerializer().restore();
        EmailReportHelper emailReport = getAccount().getReportFactory().createEmailReport();
        for(Folder f : items) {
            if(f.isRegularEmailFolder()) {
                if(existedFolders == null || !existedFolders.contains(f)) {
                	emailReport.reportNewEmailFolderReceived(status);
                }
            }
        }
    }

    protected boolean handleTaskSpecificExceptions(EasException ex) throws Failure {

		// Only an invalid sync key exception or an HTTP 400 code is handled here. Any other
		// exception returns false and goes to the base class's common handling.
		if (ex != null && (ex instanceof EasInvalidSyncKeyException || ex.getCode() == EasException.CODE_HTTP_BAD_REQUEST)) {
			Log.d(TAG, "invalid sync key or error 400 caught during folder hierarchy sync key. code=" + ex.getCode());

			KeyStore mapper = mPrefs.getSyncKeyMapper();
			// Example: a stored key "12" with a 400 error is replaced by "0" and a resync is
			// flagged. If that resync fails the same way, the key is now "0", so false is returned
			// and the error goes on to the base class instead of looping.
			String syncKey = mapper.getFolderHierarchySyncKey();

			/*
			 * Null, empty or initial sync key: a full sync was already tried.
			 */
			if (syncKey == null || syncKey.length() == 0 || syncKey.equals("0")) {

				/* Still an error, abort this process */
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE, TAG, "previous sync key is: " + syncKey + ". Sync was already tried");
				}
				return false;
			}

			/* Invalid sync key , retry with sync from 0 */
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, TAG, "previous sync key is: " + syncKey + ". retrying full sync");
			}

			/* Replace */
			mapper.putFolderHierarchySyncKey("0");

			/*
			 * Replace all folder sync keys with zero because the folder
			 * hierarchy key is also zero.
			 */
			List<Folder> folderList = mPrefs.getFolderSerializer().restore();
			// A null stored folder list leaves the per-folder keys untouched.
			if(folderList != null) {
			    for (Folder folder : folderList) {
		            mapper.putSyncKey(folder.getServerId(), "0");
		        }
			}
			

			/*
			 * Flag that another folder sync is needed
			 */
			put(RESYNC_NEEDED, true);
			// Returning true makes handleEasException() return null. taskFailed() then reports
			// Z7_OK, and handleSDTaskFinished() schedules the new folder sync from the flag.
			return true;

		}
		return false;
	}
}
