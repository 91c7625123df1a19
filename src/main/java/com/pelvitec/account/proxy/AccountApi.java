/*
 * Per-account commands. AccountApiImpl implements each one by giving a ServiceHolder a task object
 * tied to its account id, rather than calling the service directly.
 */
package com.pelvitec.account.proxy;

import com.pelvitec.Z7.common.account.AccountParameters;

import java.util.HashMap;

public interface AccountApi {

	public void setIndex(int index);
	
	public void updateParameters(AccountParameters parameters);
	
	public void relogin(String password);
	
	public void setCredentials(String username, String password);
	
	/**
	 * The map is a raw HashMap, so key and value types are not checked at compile time.
	 */
	public void setProperties(HashMap props);

	public void setUserName(String username);
	
	public void setEnabled(boolean enabledFlag);
	
	public void deleteAccount();
	
	public void reloginIgnoringCertificate();
	
}
