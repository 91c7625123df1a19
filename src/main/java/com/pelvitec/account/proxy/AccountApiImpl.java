/*
 * Binds one account id to two ServiceHolders and turns each AccountApi call into a RemoteCallback
 * task that keeps a reference to this object. Tasks sent through queue cast the service to
 * IZ7Email, and tasks sent through mapQueue cast it to IZ7Common.
 */
package com.pelvitec.account.proxy;

import android.content.Context;
import android.os.Handler;

import com.pelvitec.Z7.account2.ServiceHolder;
import com.pelvitec.Z7.common.account.AccountParameters;

import java.util.HashMap;

public class AccountApiImpl implements AccountApi {

	/**
	 * Package-private so the task classes can read it as owner.accountId when they run.
	 */
	final int accountId;
	
	public AccountApiImpl(int accountId, Context context, ServiceHolder holder, ServiceHolder mappingHolder, Handler handler) {
		this.accountId = accountId;
		this.queue = holder;
		this.mapQueue = mappingHolder;
		this.handler = handler;
	}
	
	/**
	 * Every task sent through this holder casts its service to IZ7Email, so this holder must
	 * supply that type or the cast throws ClassCastException.
	 */
	private final ServiceHolder queue;
	/**
	 * Carries only SetPropertiesTask and SetCredentialsTask, both of which cast their service to
	 * IZ7Common.
	 */
	private final ServiceHolder mapQueue;
	/**
	 * Passed along with every request on both holders.
	 */
	private final Handler handler;
	
	@Override
	public void relogin(String password) {
		queue.request(handler, new ReloginTask(this, password));
	}

	@Override
	public void reloginIgnoringCertificate() {
		queue.request(handler, new ReloginIgnoringCertificateTask(this));
	}

	@Override
	public void setUserName(String username) {
		queue.request(handler, new SetUserNameTask(this, username));
	}

	@Override
	public void updateParameters(AccountParameters parameters) {
		queue.request(handler, new UpdateParametersTask(this, parameters));
	}

	@Override
	public void setEnabled(boolean enabledFlag) {
		queue.request(handler, new SetEnabledTask(this, enabledFlag));
	}

	@Override
	public void deleteAccount() {
		queue.request(handler, new DeleteAccountTask(this));
	}

	@Override
	public void setProperties(HashMap props) {
		mapQueue.request(handler, new SetPropertiesTask(this, props));
	}

	@Override
	public void setCredentials(String username, String password) {
		mapQueue.request(handler, new SetCredentialsTask(this, username, password));
	}

	@Override
	public void setIndex(int index) {
		queue.request(handler, new SetIndexTask(this, index));
	}

}
