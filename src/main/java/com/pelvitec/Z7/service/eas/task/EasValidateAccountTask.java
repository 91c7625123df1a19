/*
 * Validates an account by submitting a ValidateAccountTask. On success it stores the account
 * options read from value 10009, sets the account status to 1, records the device's protocol
 * version, and schedules a policy download with the same sync request. Failures return false and
 * change no preferences.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.mail.service.eas.AccountPreferences;
import com.pelvitec.mail.service.eas.EasEventHandler;
import com.pelvitec.mail.service.eas.EasSyncRequest;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.g.task.ValidateAccountTask;

import java.util.Map;

public class EasValidateAccountTask extends ProvisioningTask {

	public EasValidateAccountTask(EasSyncRequest request, EasEventHandler evHandler) {
		super(SdTaskType.EAS_VALIDATE_ACCOUNT, evHandler, request);
	}


	@Override
	public void execute() {
		submitTask(new ValidateAccountTask());
	}


	@Override
	@SuppressWarnings("unchecked")
	protected void onSuccess() {
		AccountPreferences prefs = getEasAccount().getAccountPreferences();
		prefs.saveAccountOptions((Map<String, String>)getValue(10009));
		prefs.setAccountStatus(1);
		prefs.setProtocolVersion(getSyncService().getDeviceInfo().getProtocolVersion());
		getTaskAccount().scheduleDownloadPolicies(getSyncRequest());
	}


	@Override
	protected boolean onFailure(ActiveSyncException ex) {
		return false;
	}
}
