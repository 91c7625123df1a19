package com.pelvitec.Z7.service.task;

/**
 * Task.isTerminal names the final states one by one rather than by position, so reordering these
 * values does not change which states count as final.
 */
public enum TaskState {
	/** Intermediate task state values between Z7_TASK_STATE_BUSY and final */
	/** Task created but not yet ready */
	Z7_TASK_STATE_NEW,
	/** Task actively running and doing some work */
	Z7_TASK_STATE_BUSY,
	/** Task in idle state, blocked and waiting for something before proceeding */
	Z7_TASK_STATE_WAITING,
	/** Task being cancelled (intermediate cancellation state before Z7_TASK_STATE_CANCELLED) */
	Z7_TASK_STATE_CANCELLING,
	/** Final task states */ 
	/** Task completed successfully */
	Z7_TASK_STATE_OK,
	/** Task was cancelled and no longer active */
	Z7_TASK_STATE_CANCELLED,
	/** Task timed out and no longer running */
	Z7_TASK_STATE_TIMED_OUT,
	/** Task completed with an error */
	Z7_TASK_STATE_ERROR
}
