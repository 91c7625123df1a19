/*
 * Validates an EAS account by running ValidateAccountTask. On success it stores the returned
 * account options, account status 1 and the connection's protocol version in the account
 * preferences. It then schedules a policy download that carries the relay login info.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.Z7.service.eas.EASAccountPreferences;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.mail.service.eas.EasSyncRequest;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.task.ValidateAccountTask;
import com.pelvitec.util.Failure;

import java.util.Map;

public class Z7ValidateAccountTask extends Z7EasProvisioningTask {
	public Z7ValidateAccountTask(EasSyncRequest relayLoginInfo, EasEventHandler easEventHandler) {
		super(SDTask.Type.EAS_VALIDATE_ACCOUNT,easEventHandler,relayLoginInfo);
	}

	@Override
	public void execute() throws EasException {
		executeEasTask(new ValidateAccountTask());
	}

	@Override
	protected void handleSDTaskFinished() {
		EASAccountPreferences prefs = getEasAccount().getEasAccountPreferences();
		// Reads the options map the finished task stored under key 10009.
		prefs.setAccountOptions((Map)get(10009));
		prefs.setAccountStatus(1);
		prefs.setEasProtocolVersion(getSyncService().getConnectionInfo().getProtocolVersion());
		getEasEventHandler().scheduleDownloadPolicies(getRelayLoginNotificationInfo());
	}

	@Override
	protected boolean handleTaskSpecificExceptions(EasException e) throws Failure {
		// No task-specific recovery: every exception is left to the base handling.
		return false;
	}

}
