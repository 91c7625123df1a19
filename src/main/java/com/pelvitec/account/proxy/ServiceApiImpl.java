/*
 * Turns each ServiceApi call into a RemoteCallback task and gives it to a ServiceDispatcher by one
 * of three routes: start, checkThenRun with 0, or, for addAccount, checkWithFallback. Every task
 * here casts the service object it receives to IZ7Common.
 */
package com.pelvitec.account.proxy;

import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.account2.ServiceDispatcher;
import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.account2.LifecycleCallback;
import com.pelvitec.Z7.service.systemmanager.SystemManager;

public class ServiceApiImpl implements ServiceApi {
	
	private final ServiceDispatcher runner;

	/**
	 * Only the dispatcher is stored from the constructor arguments.
	 */
	public ServiceApiImpl(ServiceDispatcher runner, SystemManager monitor, Handler handler) {
		this.runner = runner;
	}
	
	@Override
	public void fetchConnectors(int[] ids, Callback onSuccess, Callback onError) {
		// fetchConnectors, enableAll and setPassword use checkThenRun with 0, while the other
		// calls except addAccount use start.
		runner.checkThenRun(new FetchConnectorsTask(this, ids, onSuccess, onError), 0);
	}

	@Override
	public void addAccount(Bundle bundle, LifecycleCallback callback) {
		// The caller's callback goes both into the task and to the dispatcher as its second
		// argument.
		runner.checkWithFallback(new AddAccountTask(this, bundle, callback), callback, 0);
	}

	@Override
	public void deleteAccountByName(String accountName) {
		runner.start(new DeleteByNameTask(this, accountName));
	}

	@Override
	public void reset() {
		runner.start(new ResetTask(this));
	}

	@Override
	public void enableAll() {
		runner.checkThenRun(new EnableAllTask(this), 0);
	}

	@Override
	public void setPassword(String password) {
		runner.checkThenRun(new SetPasswordTask(this, password), 0);
	}

	@Override
	public void fetchName(Callback callback) {
		runner.start(new FetchNameTask(this, callback));
	}

	@Override
	public void refresh() {
		runner.start(new RefreshTask(this));
	}

	@Override
	public void stop() {
		runner.start(new StopTask(this));
	}

	@Override
	public void selectAccount(Validatable identifier) {
		runner.start(new SelectAccountTask(this, identifier));
	}

}
