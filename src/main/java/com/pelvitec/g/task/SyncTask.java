/*
 * Runs one sync for a collection context. With no folder in the context's options, it syncs the
 * folder hierarchy through a FolderSyncTarget. Otherwise it loads the folder's sync key from the
 * account into the request and sends a sync request through a DefaultSyncTarget. Either way, it
 * returns that target's response.
 */
package com.pelvitec.g.task;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.model.CollectionContext;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.calendar.sync.CacheFileProvider;
import com.pelvitec.calendar.sync.DefaultSyncTarget;

public class SyncTask extends EasTask {
    
    private boolean resync = false;
    private boolean partial = false;
    private CollectionContext request;
    private CacheFileProvider syncHandler;
    
    public SyncTask() {
        request = new CollectionContext();
    }

    @Override
    public Object execute() throws ActiveSyncException {
    	return runSync();    
    }

    public SyncTask(CollectionContext request) {
		super();
		this.request = request;
	}

    public SyncResponse runSync() throws ActiveSyncException {
    	
    	getLogger().debug("SYNC_TASK", "***** EXECUTING SYNC");
        
    	// A null folder selects the hierarchy sync, so callers request a folder sync by leaving
    	// the options empty.
    	Folder folder = request.getOptions();
    	SyncResponse response;
        // determine the type of sync task we are createing
    	if (folder == null) {
        	getLogger().debug("SYNC_TASK", "***** FOLDER: NULL");
            // this is a folderless sync: the folder hierarchy
        	DefaultSyncTarget syncTarget = new FolderSyncTarget(this);
    		// The hierarchy branch calls sync on its target, while the folder branch calls
    		// sendSyncRequest directly.
    		response = syncTarget.sync(request);
        } else {
        	getLogger().debug("SYNC_TASK", "***** FOLDER: " + folder.getName() + " (" + folder.getServerId() + ")");
            // set the folder's sync key, as its handler keeps it
        	request.setSyncKey(request.getAccount().getFolderServerId(folder));
        	// send the request
        	DefaultSyncTarget syncTarget = new DefaultSyncTarget(this);
        	response = syncTarget.sendSyncRequest(request);
        }
        return response;
    }

    @Override
    public String getTaskName() {
        return "SYNC_TASK";
    }

	public void setResync(boolean resync) {
		this.resync = resync;
	}
	
	public boolean isResync() {
		return resync;
	}
	
	public void setPartial(boolean partial) {
	    this.partial = partial;
	}
	
	public boolean isPartial() {
		return partial;
	}
	
	public void setSyncHandler(CacheFileProvider syncHandler) {
		this.syncHandler = syncHandler;
	}
	
	public CacheFileProvider getSyncHandler() {
		return syncHandler;
	}
}
