/*
 * Runs EASTasks one at a time on a single scheduled thread, each after an optional delay in
 * milliseconds, and routes the outcome to the task's callbacks. An EasException from execute is
 * reported as it is; any other exception is wrapped with the unknown-error code.
 */
package com.pelvitec.eas.task;

import com.pelvitec.eas.EasException;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EASTaskExecutor {
	private ScheduledExecutorService mCallExecutor;
	/**
	 * Volatile because shutdown reads it from another thread to cancel the running task.
	 */
	private volatile EASTask mCurrentTask;

	public EASTaskExecutor() {
		mCallExecutor = Executors.newSingleThreadScheduledExecutor();
	}

	public void execute(EASTask task) {
		execute(task, 0);
	}

	public void execute(final EASTask task, long delay) {
		Future<Object> future = mCallExecutor.schedule(new Callable<Object>() {
			@Override
			public Object call() {

				try {
					mCurrentTask = task;
					
					task.taskStarted();
					Object taskResult = task.execute();
					task.fireTaskFinished(taskResult);
					
				} catch (EasException e) {
					task.fireTaskFailed(e);
				} catch (Exception e) {
					task.fireTaskFailed(new EasException(EasException.CODE_UNKNOWN_ERROR, e));
				}
				
				mCurrentTask = null;
				
				return null;
			}

		}, delay, TimeUnit.MILLISECONDS);

		// Done after scheduling, so the task may already be running; setCanceller covers a cancel
		// that came first.
		task.setCanceller(future);
	}

	public void shutdown() {
		EASTask currentTask = mCurrentTask;
		if (currentTask != null) {
			currentTask.cancel();
		}
		mCallExecutor.shutdown();
	}
}
