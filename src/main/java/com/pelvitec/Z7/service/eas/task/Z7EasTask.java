package com.pelvitec.Z7.service.eas.task;

import android.os.Bundle;
import android.util.Log;

import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.ErrorNotifier;
import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasSyncService;
import com.pelvitec.eas.EasSyncServiceFactory;
import com.pelvitec.eas.network.EasConnectorException;
import com.pelvitec.eas.task.EASTask;
import com.pelvitec.eas.task.EASTaskListener;
import com.pelvitec.util.Failure;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.token.Result;

import java.util.logging.Level;

/**
 * Common super class for all individual EAS tasks.
 * 
 */
public abstract class Z7EasTask extends SDTask implements SearchListener, EASTaskListener {
	/**
	 * Log tag shared by this class and its subclasses, which pass it to Z7Logger.
	 */
	public static final String TAG = "Z7EasTask";
	
	private EasEventHandler mEasEventHandler;

	private EASTask mEasTask;

	/** field to signal that provisioning is required */
	private boolean mProvisionRequired = false;

	protected EasException mEasException;

	public static final int REPLACEMENT_KEY = 21934;

	/**
	 * The handler must be non-null, because its account is read before any field is set.
	 * Registering this object as its own core listener sends SDTask completion back to
	 * taskFinished(SDTask, Result).
	 */
	public Z7EasTask(Type type, EasEventHandler easEventHandler) {

		super(type, easEventHandler.getAccount());
		setEasEventHandler(easEventHandler);
		setCoreTaskListener(this);
	}

	public EasEventHandler getEasEventHandler() {
		return mEasEventHandler;
	}

	public void setEasEventHandler(EasEventHandler easEventHandler) {
		this.mEasEventHandler = easEventHandler;
	}

	public EASTask getEasTask() {
		return mEasTask;
	}

	/**
	 * The listener is attached before the task is stored or run, so callbacks from the EAS task
	 * can reach this object.
	 */
	public void setEasTask(EASTask easTask) {
		easTask.setTaskListener(this);
		this.mEasTask = easTask;
	}

	public abstract void execute() throws EasException;

	@Override
	/**
	 * Method is called when an SDTask is finished.
	 */
	public void taskFinished(SDTask task, Result res) {

		// On OK, a connection succeeded even when provisioning then holds back the subclass
		// result.
		if (Result.Z7_OK.equals(res))
        {
			// Notify the account about the successful connection
			getEasEventHandler().getAccount().handleSuccessfulConnection();
			
			/*
			 * Only report result to platform if provisioning isn't needed.
			 */
			if (!mProvisionRequired) {

				handleSDTaskFinished();

			}
		} else if (Result.Z7_E_CANCELED.equals(res)) {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, TAG, task.getToken() + " has been canceled. Task type is " + task.getType());
			}
			// Stops the running EAS task as well, then releases the wake lock taken in submit().
			if (getEasTask() != null) {
				getEasTask().cancel();
			}

			getEasAccount().getConnectionManager().getWakeLock().release();
		} else {
			/* Error handling */
			handleSDTaskFailed();
		}
	}

	public void cancel() {
		if (getEasTask() != null) {
			getEasTask().cancel();
		}
		super.cancel();
	}

	/**
	 * The specific implementation of the Eas operation has finished. Handle
	 * this.
	 */
	protected abstract void handleSDTaskFinished();

	/**
	 * An error occurred running the EasSyncService. Handle specific task
	 * errors.
	 * 
	 * @param ex
	 * @return If true, no further error handling is required. False, call the
	 *         common error handler
	 */
	protected abstract boolean handleTaskSpecificExceptions(EasException ex) throws Failure;

	/**
	 * An error occurred running the EasSyncService.
	 */
	protected void handleSDTaskFailed() {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, TAG, "task failed: " + getClass());
		}

		// The stored exception is read and cleared first, so a later failure that carries no
		// exception takes the no-exception branch.
		EasException ex = mEasException;
		setEasException(null);

		// Connector code 7 only releases the wake lock and schedules no reconnect.
		if (ex instanceof EasConnectorException) {
			if (ex.getCode() == EasException.CODE_DISCONNECTED) {
				getEasAccount().getConnectionManager().getWakeLock().release();
			} else if (ex.getCode() == EasException.CODE_CERTIFICATE_EXCEPTION || ex.getCode() == EasException.CODE_CERTIFICATE_NOT_TRUSTED_EXCEPTION) {
				if (Z7Logger.isLoggable(Level.WARNING)) {
					Z7Logger.log(Level.WARNING, TAG, "Certificate error or certificate not trusted error");
				}
				ClientContext clientContext = getEasAccount().getServiceContext();
				Failure error = new Failure(ErrorCode.Z7_ERR_SSL_PEER_UNVERIFIED);
				ErrorNotifier.reportableError(clientContext.getServiceHandler(), clientContext.getContext(), error, null);
				getEasAccount().getConnectionManager().getWakeLock().release();
			} else {
				/*
				 * A network problem. Schedule a reconnect.
				 */
				Throwable t = ex.getCause();
				// A reconnect is scheduled only when the connector exception carries a cause.
				if (t != null) {
					if (Z7Logger.isLoggable(Level.WARNING)) {
						Z7Logger.log(Level.WARNING, TAG, "exception due to disconnect. retry connection needed");
					}
					getEasAccount().scheduleEasReconnect();
				}
			}
		} else if (ex != null) {
			
			ClientContext clientContext = getEasAccount().getServiceContext();
			/* Handle specific exceptions */
			switch (ex.getCode()) {
			// Sets account status to 4 and asks the UI for a new login. The account's user name
			// goes with the callback, and client id 0 is used.
			case EasException.CODE_HTTP_UNAUTHORIZED:
				/* Handle authentication errors and notify UI */
				getEasAccount().setStatus((byte) 4);
				Bundle extra = null;

				CallbackHandler callbackHandler = clientContext.getCallbackHandler();
				Bundle event = callbackHandler.obtain(CallbackType.SystemCallbackType.Z7_CALLBACK_RELOGIN_REQUIRED.getEventId(),
						getEasAccount().getAccountId(), 0, getEasAccount().m_username, extra);

				callbackHandler.dispatchCallback(event, 0);
				getEasAccount().getConnectionManager().getWakeLock().release();
				break;
				/*
				 * HTTP error code 504 is treated as a recoverable error. Client
				 * should reconnect.
				 */
			case EasException.CODE_HTTP_GATEWAY_TIMEOUT:
				if (Z7Logger.isLoggable(Level.WARNING)) {
					Z7Logger.log(Level.WARNING, TAG, "exception due to the 504 Gateway Timeout error. retry connection needed");
				}
				getEasAccount().scheduleEasReconnect();
				break;
			// Reports the Failure stored under 10009 by taskFailed(), with the text stored under
			// REPLACEMENT_KEY as its replacement.
			case EasException.CODE_POLICIES_NOT_ACCEPTED:
				if (Z7Logger.isLoggable(Level.WARNING)) {
					Z7Logger.log(Level.WARNING, TAG, "Policies not accepted while executing task " + getClass().getName());
				}
				getEasAccount().resetPoliciesAccepted();
				Failure error = (Failure)get(10009);
				String replacement = (String)get(REPLACEMENT_KEY);
				ErrorNotifier.reportableError(clientContext.getServiceHandler(), clientContext.getContext(), error, replacement);
				getEasAccount().getConnectionManager().getWakeLock().release();
				break;
			default:
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, TAG, "The exception caught during the EAS operation. code=" + ex.getCode());
				}
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, TAG, "GUI feedback temporarily blocked");
				}
				Thread.dumpStack();
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, TAG, Log.getStackTraceString(ex));
				}
				getEasAccount().scheduleEasReconnect();
				break;
			}
		} else {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, TAG, "The EAS operation failed without any exceptions");
			}
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, TAG, "GUI feedback temporarily blocked");
			}
			/*
			 * Failure without an exception. Drive a re-connect here
			 */

			getEasAccount().scheduleEasReconnect();
		}
	}

	/**
	 * The task was canceled by another task. We are done. . This is default
	 * callback handler, individual tasks may override this method.
	 */
	public void taskCanceled() {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, TAG, "task canceled: " + getType());
		}
	}

	/**
	 * The task was finished successfully. We are done. . This is default
	 * callback handler, individual tasks may override this method.
	 * 
	 * @param result
	 *            . The object, which should be stored, typecast into Object.
	 */
	public void taskFinished(Object result) {
		// Return result object to platform

		put(10009, result);
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, TAG, "task finished: " + getType());
		}
		getScheduler().doDone(this, Result.Z7_OK);
	}

	/**
	 * The task failed due to an exception. Wrap into a Failure and return it to
	 * the platform.
	 * 
	 * @param ex
	 *            . The exception that caused the failure.
	 */
	public void taskFailed(EasException ex) {

		if (Z7Logger.isLoggable(Level.WARNING)) {
			Z7Logger.log(Level.WARNING, TAG, "task failed: " + getType(), ex);
		}

		// This is stored before conversion, so handleSDTaskFailed() can still branch on the raw
		// exception.
		setEasException(ex);

		Failure err = handleEasException(ex);

		put(10009, err);

		// When the exception is handled here (provisioning, or the subclass returned true), the
		// task is reported as OK. The slot 10009 then holds null.
		Result result = ((err == null) ? Result.Z7_OK : Result.Z7_E_FAIL);

		getScheduler().doDone(this, result);
	}

	public void taskStarted() {
		// Nothing to do here. Maybe overwritten
	}

	public void setEasException(EasException easException) {
		this.mEasException = easException;
	}

	/**
	 * Converts an EAS exception into a Failure.
	 * 
	 * @param ex
	 * @return
	 */
	protected Failure handleEasException(EasException ex) {

		Failure err = null;

		/*
		 * Handle task specific exceptions first. Derived class have overloaded
		 * this function
		 */
		try {
			// A subclass can also throw a Failure. That error is then returned unchanged, skipping
			// the code-based handling below.
			if (handleTaskSpecificExceptions(ex)) {
				/*
				 * The task has handled the exception, return without creating a
				 * Failure
				 */
				return null;
			}
		} catch (Failure z7Error) {
			return z7Error;
		}

		int code = ex.getCode();

		switch (code) {

		case EasException.CODE_HTTP_FORBIDDEN:
		case EasException.CODE_HTTP_PROVISIONING_REQUIRED:
			// This flag suppresses handleSDTaskFinished() in taskFinished(SDTask, Result). No
			// second policy download is scheduled while one is already pending.
			mProvisionRequired = true;

			/*
			 * Start provisioning. People calling this task need to handle
			 * that
			 */
			if (getEasAccount().isPoliciesDownloadPending()) {
				return null;
			}

			scheduleProvisioning();
			return null;

		// Code 37 schedules provisioning without setting the flag, so the success handler still
		// runs.
		case EasException.CODE_ACCOUNT_BLOCKED:
			scheduleProvisioning();
			return null;

		case EasException.CODE_INVALID_SYNC_URL:
			err = getZ7Error(ErrorCode.Z7_ERR_URL_INVALID, ex);
			break;
		default:
			err = handleCommonEasExceptions(ex);
			break;
		}

		return err;
	}

	protected void scheduleProvisioning() {
		getEasEventHandler().scheduleDownloadPolicies(null);
	}

	private Failure handleCommonEasExceptions(EasException ex) {

		/* Handle common exceptions here */
		Failure err = null;
		if (ex instanceof EasConnectorException) {
			err = getZ7Error(ErrorCode.Z7_ERR_CONNECT_FAILED, ex);
		} else {
			err = getZ7Error(ErrorCode.Z7_ERR_INTERNAL_ERROR, ex);
		}

		return err;
	}

	public EASAccount getEasAccount() {
		return getEasEventHandler().getAccount();
	}

	public TaskManager getScheduler() {
		return getAccount().getServiceContext().getTaskManager();
	}

	/**
	 * Enqueue this task for execution
	 */
	public void submit() {

		// Released in the canceled branch of taskFinished() and in several branches of
		// handleSDTaskFailed().
		getEasAccount().getConnectionManager().getWakeLock().acquire();
		getAccount().getServiceContext().getTaskManager().submitTask(this);
	}

	/*
	 * Access tool from derived classes
	 */
	protected EasSyncService getSyncService() {

		// This can return null. Z7FolderSyncTask.execute() checks for that before use.
		return EasSyncServiceFactory.getInstance().getEasService(getAccount().getAccountId());
	}

	/**
	 * The task is stored first, so cancel() can reach it while it runs.
	 */
	protected void executeEasTask(EASTask task) {
		setEasTask(task);
		getSyncService().executeTask(task);
	}

	protected Failure getZ7Error(ErrorCode errorCode, EasException ex) {

		// A null exception is accepted and gives the message "No exception".
		String errorMsg = (ex == null) ? "No exception" : ex.getMessage();
		return new Failure(errorCode, Result.Z7_E_FAIL, errorMsg, ex);
	}

	protected boolean isProvisioningRequired() {
		return mProvisionRequired;
	}
	
	protected void dispatchCallback(CallbackType.SystemCallbackType callback, Bundle b){
		
		EASAccount account = getEasAccount();
		
		/* Dispatch the callback to service handler */
		CallbackHandler cbHandler = account.getClientContext().getCallbackHandler(); 
		
		final Bundle event = cbHandler.obtain(callback.getEventId(), account.m_id, 0, null, b);
		
		cbHandler.dispatchCallback(event, account.getClientId());
	}

}
