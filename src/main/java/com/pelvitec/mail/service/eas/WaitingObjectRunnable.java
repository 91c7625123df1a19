/*
 * Runs handleReceivedItem for one item on the executor and stores its result for runWithWait,
 * which blocks on the shared CompletionFlag.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.sync.SyncItem2;
import com.pelvitec.sync.SyncItemResult;

/**
 * Job to perform for wait latch.
 *
 */
class WaitingObjectRunnable implements Runnable
{
	final EasContentHandler task;
	final SyncItemResult[] result;
	final Object itemService;
	final SyncItem2 item;
	final CompletionFlag flag;
	
	WaitingObjectRunnable(EasContentHandler task, SyncItemResult[] result, Object itemService, SyncItem2 item, CompletionFlag flag) {
		this.task = task;
		this.result = result;
		this.itemService = itemService;
		this.item = item;
		this.flag = flag;
	}
	
   
    
    @Override
    public void run()
    {
    	try {
    		result[0] = task.handleReceivedItem(itemService, item);
    	} finally {
	        // markDone and notify happen under the flag's lock, so runWithWait either sees isDone
	        // before waiting or is woken by the notify. Because this runs in finally, a throw
	        // still releases the waiter, with result[0] left null.
	        synchronized (flag)
	        {
	            flag.markDone();
	            flag.notify();
	        }
    	}
    }
        
}
