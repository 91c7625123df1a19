/*
 * A unit of work owned by a TaskProcessor, which gives it its id at construction, keeps its
 * timeout monitor and stops it on release. It carries a request type, a lifecycle state, pause and
 * dismiss flags, an error and a result. isTerminal treats OK, CANCELLED, ERROR and TIMED_OUT as
 * final, and setError moves the task straight to ERROR.
 */
package com.pelvitec.Z7.service.task;

import com.pelvitec.util.Failure;
import com.pelvitec.token.Result;

public class Task {
	
	int id = -1;
	TaskRequest type;
	TaskState state;
	boolean paused;
	boolean dismissed;
	TaskProcessor owner;
	Failure error;
	int sequence;
	
	Object result;
	
	public void setPaused(boolean pause){
		paused = pause;
	}
	
	public void setDismissed(boolean dismiss){
		dismissed = dismiss;
	}
	
	public int getId() {
		return id;
	}
	
	public TaskRequest getType() {
		return type;
	}
	
	public TaskState getState() {
		return state;
	}
	
	public TaskProcessor getOwner() {
		return owner;
	}
	
	public Object getResult() {
		return result;
	}
	
	public void setResult(Object result) {
		this.result = result;
	}
	
	public boolean isTerminal() {
		return state == TaskState.Z7_TASK_STATE_OK || state == TaskState.Z7_TASK_STATE_CANCELLED ||
			   state == TaskState.Z7_TASK_STATE_ERROR || state == TaskState.Z7_TASK_STATE_TIMED_OUT;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public void setError(Failure error) {
		state = TaskState.Z7_TASK_STATE_ERROR;
		this.error = error;
	}
	
	public Task(TaskProcessor owner, TaskRequest type) {
		this.type = type;
		this.state = TaskState.Z7_TASK_STATE_NEW;
		this.paused = false;
		this.dismissed = false;
		this.owner = owner;
		this.error = null;
		this.result = null;
		this.sequence = 0;
		
		// The assert runs only when assertions are enabled; without them, a null owner fails with
		// NullPointerException on the next line.
		assert(this.owner != null);
		this.id = this.owner.nextTaskId();
	}
	
	public void setState(TaskState state) {
		if (this.state != state) {
			// Only a real change away from WAITING cancels the owner's timeout monitor: WAITING to
			// BUSY does, while WAITING to WAITING does not.
			if(this.state == TaskState.Z7_TASK_STATE_WAITING) {
				owner.cancelTimeoutMonitor(id);
			}
		}
		this.state = state;
	}
	
	public Result checkStatus() {
		if (isTerminal() || state == TaskState.Z7_TASK_STATE_CANCELLING) {
			return Result.OK;
		}
		return Result.OK;
	}
	
	@Override
	public String toString() {
		// Produces text such as "<id=3 type=... state=Z7_TASK_STATE_NEW err=false>", where err
		// only tells whether an error is set.
		return new StringBuffer(60)
		  .append("<id=").append(id)
		  .append(" type=").append(type)
		  .append(" state=").append(state)
		  .append(" err=").append(error != null)
		  .append(">")
		  .toString();
	}
	
	public void release() {
		owner.stopTask(this);
	}
}
