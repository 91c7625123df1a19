/*
 * Runs fetchChanges for one folder on the executor and wakes the getChanges caller that is blocked
 * on the shared CompletionFlag.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.SyncChanges;

/**
 * Job to perform for wait latch.
 *
 */
class WaitingFolderRunnable implements Runnable
{
	final EasContentHandler task;
	final SyncChanges[] result;
	final Folder folder;
	final CompletionFlag flag;
	
	WaitingFolderRunnable(EasContentHandler task, SyncChanges[] result, Folder folder, CompletionFlag flag) {
		this.task = task;
		this.result = result;
		this.folder = folder;
		this.flag = flag;
	}
	
   
    
    @Override
    public void run()
    {
    	try {
    		result[0] = task.fetchChanges(folder);
    	} finally {
	        synchronized (flag)
	        {
	            flag.markDone();
	            flag.notify();
	        }
    	}
    }
        
}
