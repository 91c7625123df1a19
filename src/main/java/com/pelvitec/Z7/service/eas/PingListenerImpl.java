/*
 * Receives ping events and forwards them. Failures go through the inherited EAS task exception
 * handling, change notices become sync requests on the event handler, and ping start and end arm
 * and cancel the account's ping timeout event. Its execute and finish hooks do nothing, and it
 * handles no task-specific exceptions.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.eas.task.Z7EasTask;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.ping.IPingListener;
import com.pelvitec.util.Failure;

public class PingListenerImpl extends Z7EasTask implements IPingListener {

	public PingListenerImpl(EasEventHandler easEventHandler) {
		super(SDTask.Type.EAS_VALIDATE_ACCOUNT, easEventHandler);
	}

	@Override
	public void pingFailed(EasException ex) {
		setEasException(ex);
		super.handleEasException(ex);
		// Task failure is reported only when the exception did not leave provisioning required.
		if (!isProvisioningRequired()) {
			super.handleSDTaskFailed();
		}
	}

	@Override
	public void sync(Folder[] folders) {
		// Both flags are false: no changes are known yet and no hierarchy sync has run.
		getEasEventHandler().scheduleSyncFromPingController(folders, false, false);
	}
	
	@Override
	public void syncWithFolderHierarchy(Folder[] folders) {
		getEasEventHandler().scheduleFolderSyncFromPingController(folders);
	}

	@Override
	public void execute() throws EasException {

	}

	@Override
	protected void handleSDTaskFinished() {

	}

	@Override
	protected boolean handleTaskSpecificExceptions(EasException ex)
			throws Failure {
		return false;
	}

	@Override
	public void pingStarted(long timeout) {
		this.getEasAccount().schedulePingTimeoutEvent(timeout);
	}

	@Override
	public void pingFinishedOrHalted() {
		this.getEasAccount().cancelPingTimeoutEvent();
	}
}
