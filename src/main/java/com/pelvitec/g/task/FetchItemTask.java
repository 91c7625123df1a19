/*
 * Fetches one item by server id from a folder. It hands this task and its cache file provider to a
 * MailFetcher and returns whatever the fetcher returns.
 */
package com.pelvitec.g.task;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.calendar.sync.CacheFileProvider;
import com.pelvitec.calendar.sync.MailFetcher;

public class FetchItemTask extends EasTask {
	
	private EmailMessage request;
	private Folder folder;
	private String serverId;
	private CacheFileProvider syncHandler;

	public FetchItemTask(String itemId, Folder folder, EmailMessage request) {
		super();
		this.request = request;
		this.folder = folder;
		this.serverId = itemId;
	}

    @Override
    public Object execute() throws ActiveSyncException {
    	getLogger().debug("FetchItemTask", "executiong FetchItemTask");
        // The fetcher gets this task and whatever provider setSyncHandler stored, which is null if
        // that setter was never called.
        MailFetcher fetcher = new MailFetcher(this, syncHandler);
    	return fetcher.fetchItem(serverId, folder, request);
    }

    @Override
    public String getTaskName() {
        return "FetchItemTask";
    }

	public void setSyncHandler(CacheFileProvider syncHandler) {
		this.syncHandler = syncHandler;
	}
}
