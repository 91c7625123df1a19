package com.pelvitec.Z7.service.task;

import com.pelvitec.token.Result;

/**
 * Processes a {@link Task}.
 */
public interface TaskHandler {
	/**
	 * Process a task.
	 * 
	 * @param 	task	the task to process.
	 * @return	a {@link Result} code.
	 */
	Result handle(Task task);
}
