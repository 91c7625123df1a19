/*
 * Runnable that, when run, has the adapter write the email property for the given email id, phone
 * number and package name, so the write happens on the running thread.
 */
package com.pelvitec.Z7.service;

import com.pelvitec.Z7.common.Z7EmailId;

class PingRegistrationTask implements Runnable { 
	final EmailAdapter adapter;
	final Z7EmailId emailId;
	final String phoneNumber;
	final String packageName;
	
	PingRegistrationTask(EmailAdapter adapter, Z7EmailId emailId, String phoneNumber, String packageName) {
		this.adapter = adapter;
		this.emailId = emailId;
		this.phoneNumber = phoneNumber;
		this.packageName = packageName;
	}
	
	public void run() {
		adapter.writeEmailProperty(emailId, phoneNumber, packageName);
	}	
}
