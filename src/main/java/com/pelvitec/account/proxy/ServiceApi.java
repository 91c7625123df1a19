/*
 * Service-wide commands that carry no account id. fetchName, addAccount and fetchConnectors report
 * back through callbacks instead of return values.
 */
package com.pelvitec.account.proxy;

import android.os.Bundle;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.account2.LifecycleCallback;

public interface ServiceApi {

	public void refresh();
	
	public void addAccount(Bundle bundle, LifecycleCallback callback);
	
	public void setPassword(String password);
	
	public void fetchName(Callback callback);
	
	public void selectAccount(Validatable identifier);
	
	public void fetchConnectors(int[] clientTypes, Callback onSuccess, Callback onError);
	
	public void stop();
	
	public void deleteAccountByName(String accountName);
	
	public void reset();
	
	public void enableAll();
	
}
