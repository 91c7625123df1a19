/*
 * EAS task of type EAS_VALIDATE_ACCOUNT whose work happens in its ping callbacks; execute and
 * onSuccess do nothing. Ping errors go through the base failure handling, folder changes are
 * scheduled on the event handler, and ping timing is forwarded to the account's timeout.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.service.eas.task.EasTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.net.ping.PingListener;

public class ValidateAccountTask extends EasTask implements PingListener {

	public ValidateAccountTask(EasEventHandler serviceClient) {
		super(SdTaskType.EAS_VALIDATE_ACCOUNT,
				serviceClient);
	}
	
	@Override
	public void onPingError(ActiveSyncException exception) {
		setLastError(exception);
        super.resolveFailure(exception);
        // When the base class reports a policy denial, handleTaskFailed is skipped.
        if (!super.isPolicyDenied()) {
            super.handleTaskFailed();
		}
	}


	@Override
	public void onFoldersUpdated(Folder[] folders) {
		getTaskAccount().scheduleFoldersSyncWithFlags(folders, false, false);
	}

	@Override
	public void onFoldersRemoved(Folder[] folders) {
		// Removed folders trigger a hierarchy sync first; SyncFoldersCallback then syncs them.
		getTaskAccount().schedulePingFolderSync(folders);
	}
	
	@Override
	public void onPingFinished() {
		getEasAccount().cancelPingTimeout();
	}

	public void onPingNotification() {
		// nothing to do
	}

	@Override
	public void onNextPing(long time) {
		getEasAccount().schedulePingTimeout(time);
	}

	@Override
	public void execute() {
		// nothing to do
	}

	@Override
	protected void onSuccess() {
		// nothing to do: this task only listens to ping results
	}

	@Override
	protected boolean onFailure(ActiveSyncException ex) {
		return false;
	}

}
