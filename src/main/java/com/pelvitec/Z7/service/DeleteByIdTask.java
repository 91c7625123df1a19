/*
 * Runnable that deletes the email row whose _id equals emailId.getId(), through the service's
 * content resolver, with the id written into the selection.
 */
package com.pelvitec.Z7.service;

import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.common.contract.Emails;

class DeleteByIdTask implements Runnable { 
	final EmailAdapter adapter;
	final Z7EmailId emailId;

	DeleteByIdTask(EmailAdapter adapter, Z7EmailId emailId) {
		this.adapter = adapter;
		this.emailId = emailId;
	}
	
	public void run() {
		adapter.service.getContentResolver().delete(Emails.emailsUri, "_id=" + emailId.getId(), null);
	}	
}
