/*
 * Runs tasks one at a time on a single-thread scheduled executor after a delay in milliseconds. It
 * keeps the running task so shutdown can cancel it before stopping the executor.
 */
package com.pelvitec.g.task;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaskScheduler {

	volatile EasTask currentTask;
	private ScheduledExecutorService executor;
	
	public TaskScheduler() {
		executor = Executors.newSingleThreadScheduledExecutor();
	}
	
	public void schedule(EasTask task, long delay) {
		Future future = executor.schedule(new TaskRunnable(this, task), 
										  delay, TimeUnit.MILLISECONDS);
		// A task cancelled before this point is cancelled again once setFuture gives it its
		// future.
		task.setFuture(future);
	}
	
	public void shutdown() {
		EasTask task = currentTask;
		if (task != null) {
			task.cancel();
		}
		executor.shutdown();
	}
}
