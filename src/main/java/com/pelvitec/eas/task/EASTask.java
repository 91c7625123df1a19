/*
 * Base class for ActiveSync tasks run by EASTaskExecutor: subclasses implement execute, and the
 * executor calls taskStarted, execute and then fireTaskFinished or fireTaskFailed. The send
 * helpers build a request from the sync service's connection info and store it as the current
 * aborter. That lets cancel abort an in-flight HTTP call and also cancel the executor's Future.
 * Cancelled and failed flags gate the listener callbacks: a finish is not reported after a failure
 * or cancel, nor a failure after a cancel. A sync service must be set before any send or log call.
 */
package com.pelvitec.eas.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasSyncService;
import com.pelvitec.activesync.logging.Logger2;
import com.pelvitec.eas.network.EasHttpUtils;
import com.pelvitec.eas.network.EasRequest;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.network.IAbortable;
import com.pelvitec.eas.protocol.EasConnectionInfo;
import com.pelvitec.eas.service.IAbortableHolder;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Future;

public abstract class EASTask implements IAbortableHolder {

	private static final String CONTENT_TYPE_WBXML= "application/vnd.ms-sync.wbxml";
	private static final String CONTENT_TYPE_MESSAGE_RFC822 = "message/rfc822";

	/**
	 * Written under the lock by cancel and read by the request builders under the same lock, so a
	 * request is either built before the cancel and then aborted, or not built at all.
	 */
	private boolean mCancelled = false;
	private boolean mFailed = false;
	/**
	 * The request currently in flight, replaced by each send and by setAbortable.
	 */
	private IAbortable mAborter;
	private EasSyncService mSyncService;

	public static final String TAG = "EASTask";

	private EASTaskListener mTaskListener;
	/**
	 * Future of the executor's scheduled call; cancelling it with interruption keeps a queued
	 * execute from starting or interrupts a running one.
	 */
	private Future<Object> mCanceller;

	protected EASTask() {}

	public void setTaskListener(EASTaskListener listener) {
		mTaskListener = listener;
	}

	public EASTaskListener getTaskListener() {
		return mTaskListener;
	}

	void fireTaskFinished(Object result) {
		if (!mFailed && !mCancelled && (mTaskListener != null)) {
			mTaskListener.taskFinished(result);
		}
	}

	void taskStarted() {
		if (mTaskListener != null) {
			mTaskListener.taskStarted();
		}
	}

	void fireTaskCanceled() {
		if (mTaskListener != null) {
			mTaskListener.taskCanceled();
		}
	}

	void fireTaskFailed(EasException e) {
		// Once a task is cancelled, failures it throws afterwards, such as from the aborted
		// request, are neither logged nor reported.
		if (!mCancelled) {
			if (e != null) {
				log().e(TAG, e.getMessage(), e);
			}

			mFailed = true;
			if (mTaskListener != null) {
				mTaskListener.taskFailed(e);
			}
		}
	}

	/**
	 * The executor attaches the Future only after scheduling, so a cancel that arrived earlier ran
	 * with no Future; calling cancel again here cancels the Future and notifies the listener a
	 * second time.
	 */
	synchronized void setCanceller(Future<Object> canceller) {
		if (canceller != null) {
			this.mCanceller = canceller;

			if (mCancelled) {
				cancel();
			}
		}
	}

	synchronized public void cancel() {
		log().v(getTag(), "cancelling task");
		mCancelled = true;

		if (mAborter != null) {
			mAborter.abort();
		} else {
			log().v(getTag(), "no aborter found. ignoring abort.");
		}
		
		if (mCanceller != null) {
			mCanceller.cancel(true);
		} else {
			log().v(getTag(), "no canceller found. ignoring cancel.");
		}

		fireTaskCanceled();
	}

	public void setSyncService(EasSyncService syncService) {
		this.mSyncService = syncService;
	}

	public EasSyncService getSyncService() {
		return mSyncService;
	}

	private EasRequest createPostEasRequest(String commandName, byte[] postData) throws EasException {
		return createPostEasRequest(commandName, CONTENT_TYPE_WBXML, postData);
	}

	/**
	 * Returns null without building anything once the task is cancelled; otherwise the new request
	 * becomes mAborter so a later cancel can abort it.
	 */
	synchronized private EasRequest createPostEasRequest(String commandName, String contentType, Object postData) throws EasException {
		EasRequest aborter = null;
		if (!mCancelled) {
			if (mSyncService == null) {
				throw new EasException(EasException.CODE_EAS_SYNC_SERVICE_IS_NULL, "EasSyncService is null");
			}
			aborter = EasHttpUtils.createPostHttpRequest(commandName, contentType, postData, mSyncService.getConnectionInfo());
			mAborter = aborter;
		}
		return aborter;
	}

	/*
	 * Execute a POST with EAS WBXML data
	 * 
	 * @param command
	 *            the EAS command
	 * @return the EasResponse
	 * @throws EasException
	 */
	public EasResponse sendHttpClientPost(String command) throws EasException {
		// The cast selects the byte[] overload, so this passes the WBXML content type with no
		// body.
		return mSyncService.getConnector().sendRequest(createPostEasRequest(command, (byte[]) null));
	}
	
	public EasResponse sendHttpClientPost(String command, int timeout) throws EasException {
		return mSyncService.getConnector().sendRequest(createPostEasRequest(command, (byte[]) null), timeout);
	}
	

	public EasResponse sendHttpClientPost(String command, byte[] postData) throws EasException {
		return mSyncService.getConnector().sendRequest(createPostEasRequest(command, postData));
	}

	
	public EasResponse sendHttpClientPost(String command, byte[] postData, int timeout) throws EasException {
		return mSyncService.getConnector().sendRequest(createPostEasRequest(command, postData), timeout);
	}
	
	/*
	 * Execute a POST with rfc822 MIME data
	 * 
	 * @param command
	 *            the EAS command
	 * @return the EasResponse
	 * @throws EasException
	 */
	public EasResponse sendHttpClientPostMsg(String command, byte[] postData, int timeout) throws EasException {
		return mSyncService.getConnector().sendRequest(createPostEasRequest(command, CONTENT_TYPE_MESSAGE_RFC822, postData), timeout);
	}
	
	public EasResponse sendHttpClientPostMsg(String command, File postData, int timeout) throws EasException {
		return mSyncService.getConnector().sendRequest(createPostEasRequest(command, CONTENT_TYPE_MESSAGE_RFC822, postData), timeout);
	}
	
	public EasResponse sendHttpClientPostMsg(String command, InputStream postData, int timeout) throws EasException {
		return mSyncService.getConnector().sendRequest(createPostEasRequest(command, CONTENT_TYPE_MESSAGE_RFC822, postData), timeout);
	}

	public EasResponse sendHttpClientPostMsg(String command, byte[] postData) throws EasException {
		return mSyncService.getConnector().sendRequest(createPostEasRequest(command, CONTENT_TYPE_MESSAGE_RFC822, postData));
	}

	/*
	 * Execute a POST without data
	 * 
	 * @param command
	 *            the EAS command
	 * @return the EasResponse
	 * @throws EasException
	 */
	public EasResponse sendHttpClientPostNoContent(String command) throws EasException {
		// Passes null for both content type and data, unlike sendHttpClientPost(command), which
		// passes the WBXML type.
		return mSyncService.getConnector().sendRequest(createPostEasRequest(command, null, null));
	}

	/*
	 * Build an OPTIONS request for the given command. Requires a sync service,
	 * which provides the connection info and headers.
	 * 
	 * @return the built request, or null if the task was cancelled
	 * @throws EasException
	 *             if there is no sync service
	 */
	synchronized private EasRequest createPostEasOptions(String command) throws EasException {
		EasRequest aborter = null;
		if (!mCancelled) {
			if (mSyncService == null) {
				throw new EasException(EasException.CODE_EAS_SYNC_SERVICE_IS_NULL, "EasSyncService is null");
			}

			// Built directly rather than through EasHttpUtils, so headers, command and connection
			// info are set by hand here.
			aborter = new EasRequest((byte) 2);
			EasConnectionInfo connectionInfo = mSyncService.getConnectionInfo(); 
			connectionInfo.setHeaders(aborter);
			aborter.setCommand(command);
			aborter.setConnectionInfo(connectionInfo);

			mAborter = aborter;
		}

		return aborter;
	}

	public EasResponse sendHttpClientOptions(String command) throws EasException {
		return mSyncService.getConnector().sendRequest(createPostEasOptions(command));
	}

	public EasResponse sendHttpClientOptions(String command, int timeout) throws EasException {
		return mSyncService.getConnector().sendRequest(createPostEasOptions(command), timeout);
	}

	public abstract Object execute() throws EasException;

	public abstract String getTag();

	public Logger2 log() {
		// Needs setSyncService first; cancel logs through this too.
		return getSyncService().getLogger();
	}

	@Override
	public void setAbortable(IAbortable abortable) {
		// Lets a service that builds its own request, such as ExchangeActiveSyncServiceImpl,
		// register it so cancel aborts it.
		this.mAborter = abortable;
	}

	public void checkEasHttpResponseCode(int easResponseCode) throws EasException {
		EasHttpUtils.checkEasHttpResponseCode(easResponseCode);
	}
}
