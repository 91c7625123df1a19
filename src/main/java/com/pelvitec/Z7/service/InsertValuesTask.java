/*
 * Runnable that inserts the held values as a new attachment row through the service's content
 * resolver and discards the insert's result.
 */
package com.pelvitec.Z7.service;

import android.content.ContentValues;

import com.pelvitec.Z7.common.contract.Attachments;

class InsertValuesTask implements Runnable { 
	final EmailAdapter adapter;
	final ContentValues values;
	
	InsertValuesTask(EmailAdapter adapter, ContentValues values) {
		this.adapter = adapter;
		this.values = values;
	}
	
	public void run() {
		adapter.service.getContentResolver().insert(Attachments.attachmentsUri, values);
	}	
}
