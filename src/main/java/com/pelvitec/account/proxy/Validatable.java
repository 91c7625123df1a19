/*
 * Contract for objects that report whether they are valid. AccountIdHolder treats any id other
 * than -1 as valid.
 */
package com.pelvitec.account.proxy;

public interface Validatable {

	public boolean isValid();
	
}
