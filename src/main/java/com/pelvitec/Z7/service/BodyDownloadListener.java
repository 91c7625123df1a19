/*
 * Handles the result of a mail body download task. When the remote side was not ready it retries;
 * other errors go to the EmailAdapter. On success it writes attachment metadata and the downloaded
 * body text into the email provider, reading its inputs from the task's numbered parameters. When
 * the body is longer than the chunk limit, it reports progress and submits the next chunk with a
 * new listener, so a long body is fetched as a chain of tasks.
 */
package com.pelvitec.Z7.service;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.eas.task.FetchItemTask;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.util.Codecs;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.token.Result;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.PartialSyncDataInfo;
import com.pelvitec.sync.SyncAttachment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

class BodyDownloadListener implements SearchListener {

	final EmailAdapter adapter;

	/**
	 * Counts the delayed retries made before this listener; the package constructor starts at 0.
	 */
	private final int retryCount;

	BodyDownloadListener(EmailAdapter adapter) {
		this(adapter, 0);
	}

	private BodyDownloadListener(EmailAdapter adapter, int retryCount) {
		this.adapter = adapter;
		this.retryCount = retryCount;
	}

	@Override
	public void onSearchResult(SDTask task, Result result) {
		Z7Account account = task.getAccount();
		ItemKey id = (ItemKey) task.getParam(14);
		long localId = (Long) task.getParam(15);
		int maxLength = task.getIntParam(4, 0);
		int minDownloadSize = task.getIntParam(5, 0);
		String mimeType = task.getStringParam(16);
		PartialSyncDataInfo dataInfo = (PartialSyncDataInfo) task.getParam(13);
		LegacyTaskExecutor executor = account.getSyncScheduler();
		ClientContext contact = account.getSession();
		Uri emailsUri = Emails.accountEmailsUri(account.getSourceId());
		
		if(Result.isError(result)){
			if(Result.NOT_READY.equals(result)){
				// Remote endpoint was not ready, we will retry this download again in a bit
				if(retryCount < 2){
					Z7Logger.warning("Z7EmailAdapter","FAILED to download body because remote endpoint was not ready, retrying after delay.");
					executor.submitMailBodyDownloadDelayed(new ByteArrayOutputStream(), account, localId, id, dataInfo, maxLength, minDownloadSize, task.getBooleanParam(12, false), mimeType, new BodyDownloadListener(adapter,retryCount+1),15000L);
				}else{
					adapter.notifyDownloadError(contact.getEngineBridge(), localId, mimeType, result);
					Z7Logger.severe("Z7EmailAdapter","FAILED to download body after 2 retries. Aborting.");
				}
			}else{
				adapter.notifyDownloadError(contact.getEngineBridge(), localId, mimeType, result);
				Z7Logger.severe("Z7EmailAdapter","FAILED to download body: "+result);
			}
		}else{
			Z7Logger.finest("Z7EmailAdapter","taskFinished, readmore");

			List<SyncAttachment> attachments = (List<SyncAttachment>) task.getParam(7);
			if (attachments != null) {
				// All attachment rows are updated in one batch, matched by email id and file name;
				// a failed batch is only logged and the body is still stored.
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				for (SyncAttachment att : attachments) {
					ContentValues values = new ContentValues();
					values.put("content_id", att.getChecksum());
					values.put("uri", att.getAttachmentKey());
					PartialSyncDataInfo dataInfoFetchItem = att.getDataInfo();
					values.put("est_size", dataInfoFetchItem
							.getEstimatedSize());
					values.put("size", dataInfoFetchItem.getFullSize());
					// An unencrypted attachment leaves its status column untouched.
					if (att.isEncrypted()) {
						values.put("status", 5);
					}
					
					operations.add(ContentProviderOperation
							.newUpdate(Attachments.attachmentsUri)
							.withValues(values)
							.withSelection("email_id=? AND file_name=?",
									new String[] { String.valueOf(localId), att.getFileName() }).build());
				}
				try {
					adapter.context.getContext().getContentResolver().applyBatch("com.valrevio.Z7.provider.email", operations);
				} catch (Exception e) {
					Z7Logger.severe("Z7EmailAdapter", "Update attachment failed", e);
				}
			}
			

			String m = task.getStringParam(17, null);
			if (m == null){
				// no text given, decode the raw downloaded bytes instead
				m = Codecs.bytesToChars(((ByteArrayOutputStream) task.getParam(6)).toByteArray());
			}
			ContentValues values;
			int datasize = task.getIntParam(11, 0) ;
			// A chunk is incomplete when the total size exceeds the limit: size 120000 with
			// maxLength 50000 gives more=true.
			boolean more = datasize > maxLength ? true : false;
			boolean tailAttachment = task.getBooleanParam(12, false);
			try {
				boolean isHtml = mimeType.equals("text/html");
				String query = null;
				if(isHtml){
					query = "html_body";
				}else{
					query = "body";
				}
		        // The current column value is read so that a chunk from any other task type can be
		        // appended to what earlier chunks stored.
		        String where = "account_id=" + account.accountId + " AND " + "_id" + "=" + localId;
		        android.content.ContentResolver resolver = adapter.service.getContentResolver();
		        Cursor query_cursor = null;
		        String existing = null;
		        try {
		            query_cursor = resolver.query(emailsUri, new String[] {query}, where, null, null);
		            if (query_cursor.moveToFirst()) {
		            	existing = query_cursor.getString(0);
		            }
		        } finally {
		            if (query_cursor != null)
		            	query_cursor.close();
		        }
				values = new ContentValues();
				// A FetchItemTask replaces the column only when its requested MIME type matches
				// this one, ignoring case; otherwise the body column is not written.
				if (task instanceof FetchItemTask) {
					String requestedType = ((FetchItemTask)task).getMimeType();
					if (requestedType.equalsIgnoreCase(mimeType))
						values.put(query, m);
				} else {
					values.put(query, (existing == null) ? m : (existing + m));
				}
				// Only the final chunk clears the missing flag, and for HTML it also records the
				// content type.
				if(!more){
					if(isHtml){
						values.put("missing_html_body",0);
						values.put("message_content_type","text/html");
					}else{
						values.put("missing_body",0);						
					}
				}
				resolver.update(emailsUri, values, where, null);
			} catch (Exception e) {
				Z7Logger.severe("Z7EmailAdapter", "Failed to update downloaded mail body", e);
				adapter.notifyDownloadError(contact.getEngineBridge(), localId, mimeType, Result.FAILED);
				return;
			}
			// The first flag tells the adapter whether another chunk follows; a tail attachment
			// ends the chain even when more data remains.
			adapter.notifyDownloadProgress(contact.getEngineBridge(), localId, more && !tailAttachment, true, mimeType);
			if(more && !tailAttachment){
				Z7Logger.finest("Z7EmailAdapter","Submitting next chunk download");
				// The next chunk gets a new listener with retry count 0, and true in the argument
				// slot where the retry path forwards parameter 12.
				executor.submitMailBodyDownload(new ByteArrayOutputStream(), account, localId, id, dataInfo, maxLength, minDownloadSize, true, mimeType,new BodyDownloadListener(adapter));
			}
		}
	}
	
}
