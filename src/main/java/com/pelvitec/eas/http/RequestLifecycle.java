/*
 * Hooks the connector calls before and after each executed request.
 */
package com.pelvitec.eas.http;

public interface RequestLifecycle {

	public void beforeRequest();

	public void afterRequest();
	
}
