/*
 * Base for the IAS start and stop requests, which run through the account session's TaskManager.
 * Each task keeps its controller and registers itself as its own callback, so results reach
 * onSearchResult. startWithTimeout() submits the task and schedules its timeout, and subclasses
 * supply execute(). The base onSearchResult disables IAS on the account on a TIMEOUT result.
 */
package com.pelvitec.Z7.service.eas.ias.task;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.Z7.service.eas.ias.IasPingController;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.token.Result;

import java.util.logging.Level;

public abstract class PollingTask extends SDTask implements SearchListener {

	private IasPingController controller;

	public PollingTask(SdTaskType type, Z7Account account, IasPingController controller) {
		super(type, account);
		this.controller = controller;
		setFlags(3);
		// Registering itself as callback routes the task's results to onSearchResult in this class
		// or a subclass.
		setCallback(this);
	}
	
	public void startWithTimeout(long timeoutMillis) {
		
		TaskManager m = getAccount().getSession().getTaskManager();
		m.submit(this);
		
		// the given timeout is not used; a fixed task timeout is scheduled instead
		m.scheduleTimeout(this, 135000);
	}
	
	/**
	 * @return the controller
	 */
	public IasPingController getController() {
		return controller;
	}

	public abstract void execute();
	
	@Override
	public void onSearchResult(SDTask task, Result result) {
		// OK results and failures other than TIMEOUT are ignored here.
		if(!Result.OK.equals(result)) {
			if(Result.TIMEOUT.equals(result)) {
				if(Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, "SDTask","Task has been timed out: " + this.getClass().getName() + ". Switching back from IAS to PING");
				// No IAS polling acknowledge from the server. Switch back to push ping mode
				EasAccount acc = (EasAccount)getAccount();
				// The cast assumes the task's account is an EasAccount.
				acc.disableIas();
			}
		}
	}
	
}
