/*
 * Runnable that updates the rows the URI addresses with the held values, passing no selection, and
 * logs how many rows changed.
 */
package com.pelvitec.Z7.service;

import android.content.ContentValues;
import android.net.Uri;

import com.pelvitec.Z7.shared.Z7Logger;

class UpdateItemTask implements Runnable { 
	final EmailAdapter adapter;
	final Uri uri;
	final ContentValues values;
	
	UpdateItemTask(EmailAdapter adapter, Uri uri, ContentValues values) {
		this.adapter = adapter;
		this.uri = uri;
		this.values = values;
	}
	
	public void run() {
		int res = adapter.service.getContentResolver().update(uri, values, null, null);
		Z7Logger.fine("Z7EmailAdapter", "updateItemAction updated " + res + " rows");
	}	
}
