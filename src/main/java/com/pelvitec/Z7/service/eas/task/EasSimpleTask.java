/*
 * Runs one given sync-layer request under the account's sync handler and signals an optional
 * listener. The listener's end() is called on success and begin() on failure. Failures always
 * return false.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.activesync.ActiveSyncException;

public class EasSimpleTask extends EasTask {

	/**
	 * May be null, in which case neither outcome signals anything.
	 */
	private final TaskListener listener;
	private final com.pelvitec.g.task.EasTask request;

	
	public EasSimpleTask(EasAccount account, com.pelvitec.g.task.EasTask easTask) {
		this(account, easTask, null);
	}
	
	public EasSimpleTask(EasAccount account, com.pelvitec.g.task.EasTask easTask, TaskListener listener) {
		this(SdTaskType.EAS_SIMPLE_TASK, account, easTask, listener);
	}

	public EasSimpleTask(SdTaskType type, EasAccount account, com.pelvitec.g.task.EasTask easTask, TaskListener listener) {
		super(type, account.getSyncHandler());
		this.listener = listener;
		this.request = easTask;
	}

	@Override
	public void execute() {
		submitTask(request);
	}

	@Override
	protected void onSuccess() {
		if (listener != null) {
			listener.end();
		}
	}

	@Override
	protected boolean onFailure(ActiveSyncException ex) {
		if (listener != null) {
			listener.begin();
		}
		return false;

	}

}
