package com.pelvitec.Z7.service.eas.task;

import android.os.Bundle;
import android.util.Log;

import com.pelvitec.Z7.service.EngineBridge;
import com.pelvitec.Z7.service.ErrorNotifier;
import com.pelvitec.eas.EasException;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.mail.service.eas.EasEventHandler;
import com.pelvitec.mail.service.eas.EasSyncRequest;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.activesync.SessionManager;
import com.pelvitec.activesync.SyncSession;
import com.pelvitec.activesync.http.ConnectorException;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;
import com.pelvitec.token.Result;

import java.util.logging.Level;

/**
 * Base class for ActiveSync tasks. A request's outcome arrives in onSuccess or onError and is
 * stored under data slot 10009. The task is its own callback, so the final Result is handled in
 * onSearchResult.
 */
public abstract class EasTask extends SDTask implements SearchListener, com.pelvitec.g.task.TaskListener
{
	private com.pelvitec.g.task.EasTask pendingRequest;
	protected ActiveSyncException lastError;

	private EasEventHandler taskAccount;
	private boolean policyDenied = false;
	
	public EasTask(SdTaskType type,
				   EasEventHandler account)
	{
		// account must be non-null, since getAccount() is called on it before anything else runs.
		super(type, account.getAccount());
		setTaskAccount(account);
		// setup the callback handler to be the same as the task handle
		setCallback((SearchListener) this);
	}

	public EasEventHandler getTaskAccount()
	{
		return taskAccount;
	}
	/**
	 * @param account the account we are sending the task to
	 */
	public void setTaskAccount(EasEventHandler account)
	{
		taskAccount = account;
	}
	
	/**
	 * get/set the pending request that this task is currently waiting for.
	 * @return the pending request
	 */
	public com.pelvitec.g.task.EasTask getPendingRequest()
	{
		return pendingRequest;
	}
	
	/**
	 * Call this once a request is about to execute
	 * @param pendingRequest the request the task waits for
	 */
	public void setPendingRequest(com.pelvitec.g.task.EasTask pendingRequest)
	{
		// The listener is attached before the field is stored, so a null request throws here and
		// the previous pending request stays in place.
		pendingRequest.setListener(this);
		this.pendingRequest = pendingRequest;
	}
	
	@Override
	public void onSearchResult(SDTask task, Result result)
	{
		if(Result.SUCCESS.equals(result))
		{
			EasEventHandler taskAccount = getTaskAccount();
			taskAccount.getAccount().cancelPendingReconnect();
			
			// the result is not processed once the policy was denied
			if(!policyDenied)
			{
				// policyDenied is set by resolveFailure for codes 403 and 449. Those codes still
				// complete as SUCCESS, with slot 10009 set to null.
				onSuccess();
			}
		}
		else if(Result.CANCELED.equals(result))
		{
			if (Z7Logger.isLoggable(Level.FINE))
			{
				Z7Logger.log(Level.FINE, "Z7EasTask", task.getId() + " has been canceled. Task type is " + task.getType());
			}
			
			// the task was canceled, so cancel the request it was waiting on
			if(getPendingRequest() != null)
			{
				getPendingRequest().cancel();
			}
			
			// Releases the hold taken in finishTask, so queued transactions are not held by a
			// canceled task.
			getEasAccount().getSyncContext().getTransport().afterRequest();
		}
		else 
		{
			handleTaskFailed();
		}
    }
	
	/**
	 * Cancels the task, and any network request that the task was waiting on.
	 */
	@Override
	public void cancel()
	{
		if(getPendingRequest() != null)
		{
			// Cancels the outstanding request first, then the task. With no pending request, only
			// the task is canceled.
			getPendingRequest().cancel();
		}
		super.cancel();
	}
	
	/** 
	 * The default implementation of the behavior that happens when a task fails.
	 */
	protected void handleTaskFailed() 
	{
		if (Z7Logger.isLoggable(Level.FINE))
		{
			Z7Logger.log(Level.FINE, "Z7EasTask", "task failed: " + getClass());
		}
		
		// The error is read and cleared first, so a later failure of this task never sees it. A
		// null error falls to the generic branch below.
		ActiveSyncException error = this.lastError;
		setLastError(null);
		
		// On a ConnectorException, codes 7, 28 and 29 release the transaction queue. Other
		// connector codes only reconnect, and only when a cause is present.
		if (error instanceof ConnectorException)
		{
			if (error.getCode() == EasException.CODE_DISCONNECTED)
			{
				getEasAccount().getSyncContext().getTransport().afterRequest();
			} 
			else if (error.getCode() == EasException.CODE_CERTIFICATE_EXCEPTION
					|| error.getCode() == EasException.CODE_CERTIFICATE_NOT_TRUSTED_EXCEPTION) 
			{
				if (Z7Logger.isLoggable(Level.WARNING)) {
					Z7Logger.log(Level.WARNING, "Z7EasTask", "Certificate error or certificate not trusted error");
				}

				ClientContext context = getEasAccount().getSession(); 
				Failure failure = new Failure(ErrorCode.CERTIFICATE_ERROR);
				ErrorNotifier.sendErrorNotification(context.getMessageHandler(), context.getContext(), failure.getErrorCode(), null);
				
				getEasAccount().getSyncContext().getTransport().afterRequest();
			} 
			else if (error.getCause() != null)
			{
				if (Z7Logger.isLoggable(Level.WARNING))
				{
					Z7Logger.log(Level.WARNING, "Z7EasTask", "exception due to disconnect. retry connection needed");
				}
				getEasAccount().scheduleReconnect();
			}
		} 
		else 
		{
			if (error != null)
			{
				Failure failure = null;
				ClientContext context = getEasAccount().getSession();
				
				// Codes 30 and 401 release the queue. Code 504, unknown codes and a null error
				// schedule a reconnect instead.
				switch (error.getCode()) 
				{
					// policies not accepted
					case EasException.CODE_POLICIES_NOT_ACCEPTED:
						{
							if (Z7Logger.isLoggable(Level.WARNING))
							{
								Z7Logger.log(Level.WARNING, "Z7EasTask", "Policies not accepted while executing task " + getClass().getName());
							}
							getEasAccount().resetPolicyState();
							// Slot 10009 holds the Failure stored by onError. serverId comes from
							// slot 21934 and may be null.
							failure = (Failure)getValue(10009);
							String serverId = (String) getValue(21934);
							
							ErrorNotifier.sendErrorNotification(context.getMessageHandler(), context.getContext(), failure.getErrorCode(), serverId); 
							getEasAccount().getSyncContext().getTransport().afterRequest();
						}
						break;

					case EasException.CODE_HTTP_UNAUTHORIZED:
						{
							// mark the account as requiring relogin and notify the GUI
							getEasAccount().setStatus((byte) 4);

							EngineBridge bridge = context.getEngineBridge();

							bridge.sendCallback(bridge.createCallback(CallbackType.Z7_CALLBACK_RELOGIN_REQUIRED.getCode(), getEasAccount().getAccountId(), 0, getEasAccount().username, null), 0);

							getEasAccount().getSyncContext().getTransport().afterRequest();
						}
						break;

					case EasException.CODE_HTTP_GATEWAY_TIMEOUT:
						if (Z7Logger.isLoggable(Level.WARNING)) {
							Z7Logger.log(Level.WARNING, "Z7EasTask", "exception due to the 504 Gateway Timeout error. retry connection needed");
						}
						// Retry connection on 504 Gateway Timeout
						getEasAccount().scheduleReconnect();
						break;
					
					default:
						if (Z7Logger.isLoggable(Level.SEVERE)) {
							Z7Logger.log(Level.SEVERE, "Z7EasTask", "The exception caught during the EAS operation. code=" + error.getCode());
						}
						
						if (Z7Logger.isLoggable(Level.SEVERE)) {
							Z7Logger.log(Level.SEVERE, "Z7EasTask", "GUI feedback temporarily blocked");
						}
						
						Thread.dumpStack();
						
						if (Z7Logger.isLoggable(Level.SEVERE)) 
						{
							Z7Logger.log(Level.SEVERE, "Z7EasTask", Log.getStackTraceString(error));
						}
						
						getEasAccount().scheduleReconnect();
						break;
				}
			} 
			else 
			{
				if (Z7Logger.isLoggable(Level.SEVERE))
				{
					Z7Logger.log(Level.SEVERE, "Z7EasTask", "The EAS operation failed without any exceptions");
				}
				
				if (Z7Logger.isLoggable(Level.SEVERE))
				{
					Z7Logger.log(Level.SEVERE, "Z7EasTask", "GUI feedback temporarily blocked");
				}
			
				getEasAccount().scheduleReconnect();
			}
		}
    }
	
	@Override
	public void onStart()
	{
		if (Z7Logger.isLoggable(Level.FINE))
		{
			Z7Logger.log(Level.FINE, "Z7EasTask", "task canceled: " + getType());
		}
	}
	
	@Override
	public void onFinish() 
	{
		// Nothing to do 
	}
	
	@Override
	public void onSuccess(Object data) 
	{
		// The response is stored in slot 10009 for processResult to read.
		putValue(10009, data);
		
		if (Z7Logger.isLoggable(Level.FINEST))
		{
			Z7Logger.log(Level.FINEST, "Z7EasTask", "task finished: " + getType());
		}
		
		getScheduler().complete(this, Result.SUCCESS);
	}
	
	public abstract void execute() throws ActiveSyncException;
	protected abstract void onSuccess();
	protected abstract boolean onFailure(ActiveSyncException exception) throws Failure;
	
	/**
	 * Sets last error.
	 * @param exception to set to.
	 */
	public void setLastError(ActiveSyncException exception)
	{
		lastError = exception;
	}

	@Override
	public void onError(ActiveSyncException exception) 
	{
		if (Z7Logger.isLoggable(Level.WARNING)) 
		{
			Z7Logger.log(Level.WARNING, "Z7EasTask", "task failed: " + getType(), exception);
		}
		
		setLastError(exception);
		
		Result result;
		// handleError runs first inside resolveFailure. A null failure means the error was
		// absorbed: the task completes as SUCCESS, with slot 10009 set to null.
		Failure failure = resolveFailure(exception);
		
		putValue(10009, failure);
		result = (failure == null ? Result.SUCCESS : Result.FAILURE);
		
		getScheduler().complete(this, result);
	}

	/**
	 * Lets the task handle the exception first, then resolves it based on its code. 
	 * @param exception to resolve.
	 * @return resolved failure.
	 */
	protected Failure resolveFailure(ActiveSyncException exception)
	{
		try 
		{
			if (onFailure(exception))
			{
				return null;
			}
		} 
		catch (Failure e) 
		{
			return e;
		}
		
		Failure result = null;
		int code = exception.getCode();
		
		switch (code) 
		{
		case EasException.CODE_HTTP_FORBIDDEN:
		case EasException.CODE_HTTP_PROVISIONING_REQUIRED:
		// 37: the connectors' code for HTTP 449
		case EasException.CODE_ACCOUNT_BLOCKED:
			// Codes 403 and 449 return no failure, so the task completes as SUCCESS but
			// processResult is skipped. The sync is rerun unless a policy download is pending.
			policyDenied = true;
			if (!getEasAccount().isPolicyPending())
			{
				scheduleProvisioning();
			}
			break;

		case EasException.CODE_INVALID_SYNC_URL:
			result = createFailure(ErrorCode.REQUEST_REJECTED, exception);
			break;
		
		default:
			// Any other code gives CONNECTION_ERROR for a ConnectorException and GENERAL_ERROR
			// otherwise.
			result = defaultFailure(exception);
		}
		
		return result;
	}

	/**
	 * Force scheduling a new sync cycle for the account of this task.
	 */
	protected void scheduleProvisioning()
	{
		// The base task passes a null request; ProvisioningTask passes its own.
		getTaskAccount().scheduleDownloadPolicies((EasSyncRequest) null);
	}
	
	private Failure defaultFailure(ActiveSyncException exception)
	{
		if (exception instanceof ConnectorException)
		{ 
			return createFailure(ErrorCode.CONNECTION_ERROR, exception);
		}
		
		return createFailure(ErrorCode.GENERAL_ERROR, exception);
	}
	
	public EasAccount getEasAccount()
	{
		return getTaskAccount().getAccount();
	}
	
	public TaskManager getScheduler()
	{
		return getAccount().getSession().getTaskManager();
	}
	
	/**
	 * Holds the pending transactions and submits this task to the task manager.
	 */
	public void finishTask()
	{
		// The hold is taken before submitting. It is released by the cancel path and by some
		// failure paths in handleTaskFailed.
		getEasAccount().getSyncContext().getTransport().beforeRequest();
		getAccount().getSession().getTaskManager().submit(this);
	}
	
	protected SyncSession getSyncService()
	{
		return SessionManager.getInstance().getSession(getAccount().getAccountId());
	}

	protected void submitTask(com.pelvitec.g.task.EasTask request)
	{
		// The request is registered first, so this task is its listener before the session
		// receives it.
		setPendingRequest(request);
		getSyncService().submit(request);
	}
	
	/**
	 * Creates failure object with custom code and current EasTask exception.
	 * @param errorCode to set to failure.
	 * @param exception is the ActiveSync exception occurred
	 * @return failure object with provided error code.
	 */
	protected Failure createFailure(ErrorCode errorCode, ActiveSyncException exception)
	{
		// A null exception gives the message "No exception".
		return new Failure(errorCode, Result.FAILURE, exception == null ? "No exception" : exception.getMessage(), exception);
	}

	/**
	 * @return the policyDenied
	 */
	protected boolean isPolicyDenied() {
		return policyDenied;
	}
	
	protected void sendCallback(CallbackType callbackType, Bundle data) 
	{
		EasAccount easAccount = getEasAccount();
		EngineBridge bridge = easAccount.getSession().getEngineBridge();
		bridge.sendCallback(bridge.createCallback(callbackType.getCode(), easAccount.accountId, 0, null, data), easAccount.getSourceId());
	}
}
