/*
 * Tracks one attachment download, identified by message id and position, and mirrors each transfer
 * event into the attachments content provider row, an engine callback and, for every event except
 * progress, a broadcast intent. Every row write matches email_id and pos through queryArgs, which
 * the constructor builds once. The total size is kept from progress events and reused by later
 * status writes. On finish, a file under the app's private data directory gets a content URI
 * stored in its row, and any other file is handed to MediaScanNotifier.
 */
package com.pelvitec.Z7.service.attachment;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.connection.ConnectionContext;
import com.pelvitec.transfer.DownloadListener;

import java.io.File;

class AttachmentDownloadListener implements DownloadListener {
	private final ConnectionContext service;
	private final Z7Account account;
	private final int messageId, position;
	private final String queryArgs[];
	/**
	 * Last total reported by onProgress; it stays 0 if the transfer ends before any progress
	 * event, so those later status writes store size 0.
	 */
	private int size = 0;

	public AttachmentDownloadListener(ConnectionContext service, Z7Account account, int messageId, int position) {
		this.service = service;
		this.messageId = messageId;
		this.position = position;
		this.account = account;
		queryArgs = new String[] {String.valueOf(messageId), String.valueOf(position)};
	}
	
	@Override
	public void onProgress(int complete, int total) {
		this.size = total;
		// complete is taken as a percentage of total: total 2000 and complete 25 give offset 500.
		// The long multiplication keeps size times complete from overflowing int for totals above
		// 21,474,836.
		int offset = (int) ((long) size * complete / 100);

		// 7 = downloading
		this.updateRecord(offset, size, 7);

		Bundle bundle = new Bundle();
		bundle.putInt("downloadProgress", offset);
		bundle.putInt("messageId", messageId);
		bundle.putInt("position", position);

		service.getEngineBridge().sendCallback(new Z7ServiceCallback(
				CallbackType.Z7_CALLBACK_ATTACHMENT_DOWNLOAD_PROGRESS.getValue(), bundle), service.getConnectionId());
	}

	@Override
	public void onFinished() {
		// Parent of the files directory, which is the app's private data directory; the attachment
		// path is tested against it as a plain string prefix.
		String p = service.getContext().getFilesDir().getParent();
		String attPath = account.getSyncHelper().getFile(messageId, position).getAbsolutePath();

		if(attPath.startsWith(p))
		{
			// files in the private app directory are exposed through the file provider
			ContentValues values = new ContentValues();
			
			// Keeps the absolute file path as the URI path and only swaps in the content scheme
			// and the provider authority.
			Uri u = Uri.parse(attPath).buildUpon().scheme("content").authority("com.valrevio.Z7.provider.file").build();
			
			values.put("uri", u.toString());
			
			service.getContext().getContentResolver().update(
					Attachments.attachmentsUri,
					values,
					"email_id=? AND pos=?",
					queryArgs);
		}
		else
		{
			new MediaScanNotifier(service.getContext(), attPath);
		}
		
		// The report here and the intent below each fetch the file again from the sync helper for
		// the same message and position.
		account.getReporter().getEmailHelper().reportEmailDownloadAttachment(TransferResult.OK, account.getSyncHelper().getFile(messageId, position));
		// 5 = downloaded
		this.updateRecord(this.size, this.size, 5);
		Bundle bundle = new Bundle();
		bundle.putInt("messageId", messageId);
		bundle.putInt("position", position);

		service.getIntentSender().send(
				AttachmentDownloadTask.buildDownloadIntent(
						"com.valrevio.Z7.ATTACHMENT_DOWNLOAD_COMPLETED",
						account.getAccountId(),
						messageId,
						account.getSyncHelper().getFile(messageId, position).getName(),
						position),
						service.getConnectionId());
		
		service.getEngineBridge().sendCallback(new Z7ServiceCallback(
				CallbackType.Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FINISHED.getValue(), bundle), service.getConnectionId());
	}

	@Override
	public void onFailed() {
		// 6 = download failed
		this.updateRecord(0, this.size, 6);
		// The file is looked up once and its name read before deleteFile runs at the end, so the
		// report and the FAILED intent still refer to it.
		File f = account.getSyncHelper().getFile(messageId, position);
		account.getReporter().getEmailHelper().reportEmailDownloadAttachment(TransferResult.FAIL, f);
		Bundle bundle = new Bundle();
		bundle.putInt("messageId", messageId);
		bundle.putInt("position", position);
		service.getIntentSender().send(
				AttachmentDownloadTask.buildDownloadIntent(
						"com.valrevio.Z7.ATTACHMENT_DOWNLOAD_FAILED",
						account.getAccountId(),
						messageId,
						f.getName(),
						position),
						service.getConnectionId());
		
		service.getEngineBridge().sendCallback(new Z7ServiceCallback(
				CallbackType.Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FAILED.getValue(), bundle), service.getConnectionId());
		account.getSyncHelper().deleteFile(account, messageId, position);
	}

	@Override
	public void onStart() {
		this.updateRecord(0, this.size, 6);
		
		Bundle bundle = new Bundle();
		bundle.putInt("messageId", messageId);
		bundle.putInt("position", position);
		service.getIntentSender().send(
				AttachmentDownloadTask.buildDownloadIntent(
						"com.valrevio.Z7.ATTACHMENT_DOWNLOAD_CANCELED",
						account.getAccountId(),
						messageId,
						account.getSyncHelper().getFile(messageId, position).getName(),
						position),
						service.getConnectionId());
		
		service.getEngineBridge().sendCallback(new Z7ServiceCallback(
				CallbackType.Z7_CALLBACK_ATTACHMENT_DOWNLOAD_CANCELLED.getValue(), bundle), service.getConnectionId());
		account.getSyncHelper().deleteFile(account, messageId, position);
	}

	private void updateRecord(int offset, int size, int status) {
		ContentValues values = new ContentValues();
		values.put("offset", offset);
		values.put("size", size);
		values.put("status", status);
		// i is the number of rows matched by email_id and pos; it is 0 when the attachment has no
		// row, and only the log shows that.
		int i = this.service.getContext().getContentResolver().update(
				Attachments.attachmentsUri,
				values,
				"email_id=? AND pos=?",
				queryArgs);

		Z7Logger.finest("Z7DownloadAttachmentTask",
				"Updated offset for " + i + " records in Attachments (" +
				"msgId=" + messageId + " pos=" + position + " offset=" + offset + " size=" + size + ")");
	}
}
