/*
 * Runnable that deletes attachment rows matching both email_id and _id; ids must hold exactly
 * those two values, in that order.
 */
package com.pelvitec.Z7.service;

import com.pelvitec.Z7.common.contract.Attachments;

class DeleteEmailsTask implements Runnable { 
	final EmailAdapter adapter;
	final String[] ids;
	
	DeleteEmailsTask(EmailAdapter adapter, String[] ids) {
		this.adapter = adapter;
		this.ids = ids;
	}
	
	public void run() {
		adapter.service.getContentResolver()
		.delete(Attachments.attachmentsUri, "email_id=? AND _id=?", ids);
	}	
}
