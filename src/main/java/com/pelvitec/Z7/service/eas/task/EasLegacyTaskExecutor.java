/*
 * Provides the ActiveSync versions of legacy task operations; each casts the account to EasAccount
 * or the data store to SyncContentHandler. Contact search becomes a GAL request on the account's
 * sync handler, and its returned value is passed back. Mail body download builds a FetchItemTask,
 * and a check for updates prunes the folder items of the selected data store.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.PartialSyncDataInfo;
import com.pelvitec.sync.SyncContentHandler;
import com.pelvitec.sync.SyncItemIdentifier;

import java.io.OutputStream;

public class EasLegacyTaskExecutor extends LegacyTaskExecutor
{
	// Public Constructors .....................................................

	public EasLegacyTaskExecutor(TaskManager taskManager)
	{
		super(taskManager);
	}

	@Override
    public int submitContactSearch(Z7Account account, String query, SearchListener listener)
	{
		return (((EasAccount)account).getSyncHandler().scheduleGalRequest(query));
	}
	
    @Override
    protected SDTask createMailBodyDownloadTask(OutputStream outputStream, Z7Account account, long messageId, ItemKey messageKey, PartialSyncDataInfo partialInfo, int messagesLength, int customTruncation,
            boolean importanceSource, String mailboxId, SearchListener listener)
    {
        // With no partial info, the requested size is half of messagesLength using integer
        // division and the full size is 0. For example, 4001 gives maxSize 2000.
        int maxSize = partialInfo == null ? messagesLength / 2 : partialInfo.getRequestedSize();
        int fullSize = partialInfo == null ? 0 : partialInfo.getFullSize();
        return new FetchItemTask((SyncItemIdentifier) messageKey, messageId, mailboxId, ((EasAccount) account).getSyncHandler(), maxSize, fullSize, listener);
    }
    
    @Override
    protected void doCheckForUpdates(Z7Account source, short dataBaseselector, int option)
    {
        Z7Logger.finest("EasLegacyTaskExecutor", "doCheckForUpdates: account=" + source+"; contentId="+dataBaseselector+"; reason="+option);
        
        
        SyncContentHandler handler = (SyncContentHandler) source.getDataStore(dataBaseselector);
        
        // A selector that has no data store does nothing.
        if(handler != null)
        {
            handler.pruneFolderItems(option);
        }
    }
}
