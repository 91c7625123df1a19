/*
 * Asks the server to stop IAS polling for the account, passing the task id with the request. Any
 * result is reported through onStopAcknowledged, which marks polling OFF and submits a queued
 * start if there is one. Like the start task, its onSearchResult does not run the base-class
 * handling.
 */
package com.pelvitec.Z7.service.eas.ias.task;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.eas.ias.IasPingController;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.token.Result;

import java.util.logging.Level;

public class PollingStopTask extends PollingTask {

	public PollingStopTask(Z7Account account, IasPingController controller) {
		super(SdTaskType.IAS_POLLING_STOP, account, controller);
	}

	@Override
	public void execute() {
		if(Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, "SDTask","executing IAS Polling stop...");
		
		Z7Account account = getAccount();

		markWaiting();
		
		account.getSession().getEasSyncer().stopPolling(getAccount().accountId, account.getConnectionInfo().getAddress(), getId());
	}

	@Override
	public void onSearchResult(SDTask task, Result result) {
		if(Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE,"SDTask","Polling stop acknowledge received.");
		getController().onStopAcknowledged(this);
	}
	
}
