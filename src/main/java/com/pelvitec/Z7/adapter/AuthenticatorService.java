/*
 * Supplies AccountAuthenticator to the binding logic of Z7AccountAuthenticatorService. The nested
 * subclasses add no behaviour; each gives a separate service class name with identical behaviour.
 */
package com.pelvitec.Z7.adapter;

import android.accounts.AbstractAccountAuthenticator;
import android.content.Context;

public class AuthenticatorService extends Z7AccountAuthenticatorService {
	
	@Override
	protected AbstractAccountAuthenticator createAuthenticator(Context ctx) {
		return new AccountAuthenticator(ctx);
	}
	
	public static class Work extends AuthenticatorService {
	}
	
	public static class WorkEas extends AuthenticatorService {
	}
	
	public static class Gmail extends AuthenticatorService {		
	}
	
	public static class Msn extends AuthenticatorService {		
	}
	
	public static class Yahoo extends AuthenticatorService {
	}
	
	public static class Aol extends AuthenticatorService {
	}
	
	public static class Facebook extends AuthenticatorService {
	}
}
