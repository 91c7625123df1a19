/*
 * Writes the given target path into the uri column of the attachment row matched by mail id and
 * position; AttachmentDownloadTask runs it through ClientConfigManager.runAsSelf before it starts
 * a download.
 */
package com.pelvitec.Z7.service.attachment;

import android.content.ContentValues;

import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.connection.ConnectionContext;

final class AttachmentUriUpdateTask implements Runnable {
	final String uri;
	final ConnectionContext service;
    final int messageId, position;
    
    AttachmentUriUpdateTask(String uri, ConnectionContext service, final int messageId, final int attachId) {
		this.uri = uri;
		this.service = service;
		this.messageId = messageId;
		position = attachId;
	}

    @Override
    public void run() {
    	ContentValues values = new ContentValues();
        values.put("uri", uri);
        // The position matches the pos values that uploadAttachments assigns; if no row matches,
        // nothing changes.
        service.getContext().getContentResolver().update(
            Attachments.attachmentsUri,
            values,
            "email_id=? AND pos=?",
            new String[]{String.valueOf(messageId), String.valueOf(position)} );
    }   
 
}
