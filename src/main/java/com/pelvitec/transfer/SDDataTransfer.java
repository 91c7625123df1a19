/*
 * Downloads an SDTask's item data one chunk per task run. startDownload keys a new listener by a
 * FeedEntry holding the item id and content type, registers it with the account's transfer
 * session, and requests one chunk from the task's stored offset and length. The first event with
 * that key removes the listener. A received chunk is written to the task's output stream, the
 * stored offset is advanced and the task is completed, then requeued unless the data is complete.
 * Failures either end the task, notifying the user on lasting errors, or requeue it as pending.
 */
package com.pelvitec.transfer;

import com.pelvitec.token.Result;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;
import java.io.IOException;
import java.io.OutputStream;

import com.pelvitec.Z7.common.Z7Base;
import com.pelvitec.Z7.service.ErrorNotifier;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.service.task.TaskStatus;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.sync.ItemKey;
import com.pelvitec.sync.PartialSyncDataInfo;

public class SDDataTransfer implements ChunkDownloadListener {
	
	private static final String TAG = "SDDataTransfer";
	
	private final TaskManager taskQueue;
	private TransferService session;
	/**
	 * This request key is compared by equals with each event's identifier.
	 */
	private FeedEntry identifier;

	/**
	 * Each callback looks the task up again by this id, so a task removed or canceled meanwhile
	 * causes the result to be dropped.
	 */
	private int taskToken = 0;
	
	private SDDataTransfer(TaskManager taskQueue, TransferService session, FeedEntry identifier){
		this.taskQueue = taskQueue;
		this.session = session;
		this.identifier = identifier;
	}
	
	/**
	 * Returns the session's result for the chunk request; a failed request is only logged.
	 */
	public static Result startDownload(SDTask task, TaskManager taskQueue) {
		final Z7Account account = task.getAccount();
		
		final PartialSyncDataInfo info = (PartialSyncDataInfo) task.getProperty(13);
		final ItemKey itemkey = (ItemKey)task.getProperty(14);
		// onChunkDownloaded rewrites property 4 to the end of the received data, so a resubmitted
		// task resumes there.
		final int chunk = task.getIntProperty(4, 0);
		final int len = task.getIntProperty(5, 0);
		final String type = task.getStringProperty(16, "text/plain");
		
		final TransferService session = account.getTransferFactory().getOrCreate((short)256, (byte) account.accountId, account.getConnectionInfo().getEndpoint());
		
		final int[] totalHolder = new int[1];
		account.getDataStore((short)256).getSyncMap().getItemId(itemkey, totalHolder);
		
		final FeedEntry identifier = new FeedEntry();
		identifier.set(Z7Base.ITEM_ID, Integer.valueOf(totalHolder[0]));
		identifier.set(Z7Base.CONTENT_TYPE, type);
		
		final SDDataTransfer listener = new SDDataTransfer(taskQueue, session, identifier);
		listener.taskToken = task.getId();
		
		Result result = listener.requestChunk(chunk, len);
		
		if(Result.isFailure(result)){
			Z7Logger.warning(TAG, "Download request failed: " + result);
		}
		
		return result;
	}

	/**
	 * The listener is added before sending, so an event delivered during the request is not
	 * missed.
	 */
	public Result requestChunk(int ptrStartByte, int ptrNumByte) {
		Z7Logger.fine(TAG, "Requesting data chunk, offset:" + ptrStartByte + " size:" + ptrNumByte);
		session.addDownloadListener(this);
		return session.requestDownloadChunk(identifier, ptrStartByte, ptrNumByte);
	}

	public void cancel() {
		session.requestDownloadCancel(identifier);
	}

	@Override
	public void onInfoDownloaded(Object identifier, int i, Object object) {
		Z7Logger.fine(TAG, "infoDownloaded");
		unregister(identifier);
	}

	@Override
	public void onInfoFailed(Object identifier, Failure failure) {
		Z7Logger.fine(TAG, "infoDownloadFailed, error=" + failure);
		unregister(identifier);
	}

	@Override
	public void onCanceled(Object identifier) {
		Z7Logger.fine(TAG, "downloadCanceled");
		unregister(identifier);
	}

	@Override
	public void onCancelFailed(Object identifier, Failure failure) {
		Z7Logger.fine(TAG, "downloadCancelFailed, error=" + failure);
		unregister(identifier);
	}

	/**
	 * Every callback whose identifier matches calls this, so one matching event ends this
	 * instance's registration.
	 */
	void unregister() {
		if (session != null)
			session.removeDownloadListener(this);
	}

	/** Events for other downloads reach this listener too, so only a matching identifier unregisters it. */
	private void unregister(Object identifier) {
		if (this.identifier.equals(identifier))
			unregister();
	}

	@Override
	public void onChunkFailed(final Object identifier, final int offset, final int length, final Failure error) {
		Z7Logger.fine(TAG, "chunkDownloadFailed, identifier: " + identifier);
		
		if (!identifier.equals(this.identifier)) {
			Z7Logger.fine(TAG, "chunkDownloadFailed, wrong identifier, skipping.");
			return;
		}
		
		Z7Logger.finest(TAG, "chunkDownloadFailed for taskToken:" + taskToken);
		unregister();
		
		final Result result = error.getResult();

		Z7Logger.info(TAG, "Chunk download failed at offset:" + offset + " size:" + length + " with error " + error);
		
		// With no live task the server download is canceled too; the listener is already removed,
		// so cancel callbacks no longer reach it.
		final SDTask task = taskQueue.getTask(taskToken);
		if(task == null || task.getStatus() == TaskStatus.CANCELED){
			cancel();
			return;
		}
		
		final Z7Account account = task.getAccount();
		final ErrorCode errorCode = error != null ? error.getCode() : null;
		Z7Logger.warning(TAG, "chunkDownloadFailed: " + error + " / code: " + errorCode);
		// A mail body with a TEMPORARY_ERROR fails outright. Other errors that are not temporary
		// or connection errors fail with a user notice, while the account status is not 4 and
		// online. Anything else is requeued; for example, a CONNECTION_ERROR on any task is
		// retried.
		if(task.getType() == SdTaskType.DOWNLOAD_MAIL_BODY
				&& ErrorCode.TEMPORARY_ERROR.equals(errorCode)){
			task.cancel();
			taskQueue.complete(task, result);
		} else if(account.status != 4
				&& !ErrorCode.TEMPORARY_ERROR.equals(errorCode)
				&& !ErrorCode.CONNECTION_ERROR.equals(errorCode)
				&& account.getConnection().isOnline()){

			task.cancel();
			
			ClientContext session = account.getSession();
			// A GENERAL_ERROR is reported as DOWNLOAD_FAILED; other codes are reported as they
			// are.
			if( ErrorCode.GENERAL_ERROR.equals(error.getCode())){ 
				ErrorNotifier.sendErrorNotification(session.getMessageHandler(), session.getContext(), ErrorCode.DOWNLOAD_FAILED);
			} else{
				ErrorNotifier.sendErrorNotification(session.getMessageHandler(), session.getContext(), error.getCode());
			}

			taskQueue.complete(task, result);
		}else{
			Z7Logger.fine(TAG, "ChunkDownload added to retriables");
			// The task is completed as PENDING and resubmitted; its stored offset is unchanged, so
			// the same chunk is asked for again.
			task.setProperty(10003, null);
			taskQueue.complete(task, Result.PENDING);
			taskQueue.submit(task);
		}
	}


	@Override
	public void onChunkDownloaded(final Object identifier, final int offset, final byte[] data, final int total, boolean last) {
		Z7Logger.fine(TAG, "chunkDownloaded, identifier: " + identifier);
		
		if (!identifier.equals(this.identifier)) {
			Z7Logger.fine(TAG, "chunkDownloaded, wrong identifier, skipping.");
			return;
		}
		
		Z7Logger.finest(TAG, "chunkDownloaded for taskToken:" + taskToken);
		
		// A null data array counts as zero bytes, so the stored offset does not move.
		final int length = data == null ? 0: data.length;
		
		Z7Logger.fine(TAG, "Chunk downloaded: last?" + last + "  offset:"+ offset + " + data:" + length + " = " + (offset + length) + "/" + total);

		unregister();
		
		// Only a chunk flagged last completes the task with SUCCESS; others leave it PENDING.
		final Result result = last ? Result.SUCCESS : Result.PENDING;
			
		final SDTask task = taskQueue.getTask(taskToken);
		if(task == null || task.getStatus() == TaskStatus.CANCELED){
			return;
		}

		final OutputStream out = (OutputStream) task.getProperty(6);
		if(out != null && data != null){
			try {
				Z7Logger.finest(TAG, "Writing downloaded data to output stream");
				out.write(data);
				Z7Logger.finest(TAG, " ... done writing");
			} catch (IOException e) {
				// A write failure ends the task as a failed download does; the offset is not advanced.
				Z7Logger.warning(TAG, "Writing downloaded chunk failed", e);
				task.cancel();
				taskQueue.complete(task, Result.WRITE_FAILED);
				return;
			}
		}

		// For example, 4096 bytes at offset 8192 with total 20000 store 12288 as the next start
		// and 20000 as the total.
		task.setProperty(4, Integer.valueOf(offset + length));
		task.setProperty(11, Integer.valueOf(total));

		taskQueue.complete(task, result);
		
		// Mail-body tasks are never requeued here; other tasks return to the queue while the chunk
		// is not last or the data falls short of total.
		if(task.getType() != SdTaskType.DOWNLOAD_MAIL_BODY){
			if(!last || offset + length < total)
				taskQueue.submit(task);
		}
	}

}
