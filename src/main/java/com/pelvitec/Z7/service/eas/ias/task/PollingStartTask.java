/*
 * Asks the server to start IAS polling with the controller's current folder keys, and reports the
 * reply to the controller. execute() marks the task waiting, puts the key list under
 * IAS_FOLDER_KEYS in a FeedEntry and passes it with the task id to the syncer's startPolling.
 * onSearchResult() then calls onStartAcknowledged, which turns polling ON and frees the
 * controller's running slot.
 */
package com.pelvitec.Z7.service.eas.ias.task;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.eas.ias.IasPingController;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;
import com.pelvitec.constants.ContactFields;

import java.util.logging.Level;

public class PollingStartTask extends PollingTask {

	public PollingStartTask(Z7Account account, IasPingController controller) {
		super(SdTaskType.IAS_POLLING_START, account, controller);
	}

	@Override
	public void execute() {
		if(Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, "PollingStartTask","executing IAS Polling start...");
		
		Z7Account account = getAccount();
		markWaiting();
		
		FeedEntry entry = new FeedEntry();
		entry.put(ContactFields.IAS_FOLDER_KEYS, getController().getFolderKeys());
		
		account.getSession().getEasSyncer().startPolling(getAccount().accountId, account.getConnectionInfo().getAddress(), entry, getId());
	}

	@Override
	public void onSearchResult(SDTask task, Result result) {
		if(Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE,"PollingStartTask","Polling start acknowledge received.");
		getController().onStartAcknowledged(this);
	}
	
	
}
