/*
 * Wraps a task for the scheduler's executor. It marks the task as current, reports start, runs it,
 * and reports success or error. Any exception other than ActiveSyncException becomes one with the
 * unknown-error code.
 */
package com.pelvitec.g.task;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.EasException;

import java.util.concurrent.Callable;

class TaskRunnable implements Callable
{
    final EasTask task;
    final TaskScheduler scheduler;
    
    TaskRunnable(TaskScheduler scheduler, EasTask task)
    {
    	this.scheduler = scheduler;
    	this.task = task;
    }
    
    @Override
    public Object call()
    {
    	try
    	{
    		scheduler.currentTask = this.task;
    		this.task.notifyStart();
    		this.task.notifySuccess(this.task.execute());
    	}
    	catch(ActiveSyncException e)
    	{
    		this.task.notifyError(e);
    	}
    	catch(Exception e)
    	{
    		this.task.notifyError(new ActiveSyncException(EasException.CODE_UNKNOWN_ERROR, e));
    	}
    	// Cleared after either outcome, so shutdown only cancels a task that is still running.
    	scheduler.currentTask = null;
    	return null;
    }
};
