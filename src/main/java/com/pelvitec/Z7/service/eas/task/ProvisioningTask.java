/*
 * Base for tasks that run while provisioning an account; it ties the task to the EasSyncRequest
 * that started it. Subclasses call applyAccountSettings to apply that request's login result, and
 * scheduleProvisioning passes the request on when policies are downloaded. handleTaskFailed
 * replaces the EasTask default when the request was forced or the account status is 4. It sends
 * certificate, unreachable-server and wrong-password failures to the request's shared state or to
 * the account, and in all other cases defers to the default handling.
 */
package com.pelvitec.Z7.service.eas.task;

import android.util.Log;

import com.pelvitec.eas.EasException;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.mail.service.eas.EasEventHandler;
import com.pelvitec.mail.service.eas.EasSyncRequest;
import com.pelvitec.Z7.service.provisioning.ProvisioningFailureNotifier;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;

import java.util.logging.Level;

/**
 * General abstract class representing provisioning tasks
 */
public abstract class ProvisioningTask extends EasTask
{

	private EasSyncRequest syncRequest;

	public ProvisioningTask(SdTaskType type, EasEventHandler easAccount,
			EasSyncRequest account) 
	{
		super(type, easAccount);
		// The request is set after the EasTask constructor returns, so it is still null while that
		// constructor runs.
		this.setAccount(account);
	}

	public EasSyncRequest getSyncRequest() 
	{
		return syncRequest;
	}

	public void setAccount(EasSyncRequest account)
	{
		this.syncRequest = account;
	}
	
	/**
	 * Applies account preferences based on the applied LoginResult if it is not null
	 */
	protected void applyAccountSettings() 
	{		
		if(syncRequest != null) 		
		{
			getEasAccount().applyLoginResult(syncRequest);
			if(syncRequest.isForced())
				getEasAccount().notifyLoginResult(true);
		} 		
	}

	@Override
	protected void handleTaskFailed() 
	{
		if (Z7Logger.isLoggable(Level.FINEST)) 
		{
			Z7Logger.log(Level.FINEST, "Z7EasProvisioningTask", "handleSDTaskFailed()");
		}
		
		EasAccount easAccount = getEasAccount();
		if(syncRequest != null && (syncRequest.isForced() || easAccount.status == 4)) 
		{
			boolean processfurther = true;
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "Z7EasProvisioningTask", "The account is not provisioned or requires relogin");
			}
			// The last error is consumed, as in EasTask.handleTaskFailed, and it is read together
			// with the failure that onError stored under 10009.
			ActiveSyncException error = lastError;
			lastError = null;
			Failure failure = (Failure) getValue(10009);
			
			// When the request has shared state, certificate errors and unreachable or bad-address
			// failures are reported there, and they skip the password and account checks below.
			if(syncRequest.getSharedState() != null) 
			{
				if(error != null && (error.getCode() == EasException.CODE_CERTIFICATE_EXCEPTION ||
					 				 error.getCode() == EasException.CODE_CERTIFICATE_NOT_TRUSTED_EXCEPTION ))
				{
					if (Z7Logger.isLoggable(Level.WARNING)) 
					{
						Z7Logger.log(Level.WARNING, "Z7EasProvisioningTask", "Certificate not trusted");
					}
					
					syncRequest.getSharedState().onChanged(6, false); 
					processfurther = false;
				} 
				else if (failure != null && (failure.getErrorCode().equals(ErrorCode.SERVER_UNREACHABLE) || 
						 					failure.getErrorCode().equals(ErrorCode.BAD_SERVER_ADDRESS)))
				{
					if (Z7Logger.isLoggable(Level.WARNING)) {
						Z7Logger.log(Level.WARNING, "Z7EasProvisioningTask", "most probably URL is incorrect");
					}
					
					syncRequest.getSharedState().onChanged(4, false); 
					processfurther = false;
				}
			}
			
			if (processfurther)
			{
				
				// Example: a forced request that fails with 401, with no certificate or address
				// failure, sends an INVALID_PASSWORD provisioning failure and disables the
				// account. Any other error goes to handleFailure, unless the status is 4.
				if(error != null && error.getCode() == EasException.CODE_HTTP_UNAUTHORIZED) 
				{
					if (Z7Logger.isLoggable(Level.FINE)) 
					{
						Z7Logger.log(Level.FINE, "Z7EasProvisioningTask", "The password is incorrect. sending a set of callbacks to GUI");
					}
					
					// we should disable account here
					ProvisioningFailureNotifier.notifyProvisioningFailed(easAccount, createFailure(ErrorCode.INVALID_PASSWORD, null));
					easAccount.setEnabled(false);
				} 
				else if(easAccount.status != 4) 
				{
					if (Z7Logger.isLoggable(Level.FINE)) 
					{
						Z7Logger.log(Level.FINE, "Z7EasProvisioningTask", "The provisioning failed due to an unknown reason. Removing account");
					}
					
					easAccount.handleFailure(failure);
				}
			} 
			else 
			{
				if(easAccount.status != 4) 
				{
					Log.d("Z7EasProvisioningTask", "Account is not provisioned. error notification has already been sent to GUI through ResponseListener. Removing account");
					easAccount.processSyncQueue();
				}
			}
			
			// This runs on every path of this branch and pairs with the beforeRequest call in
			// finishTask.
			getEasAccount().getSyncContext().getTransport().afterRequest();
		}
		else 
		{
			if (Z7Logger.isLoggable(Level.FINE)) 
			{
				Z7Logger.log(Level.FINE, "Z7EasProvisioningTask", "account requires relogin. Do not need any provisioning activities");
			}
			
			super.handleTaskFailed();
		}
	}

	@Override
	protected void scheduleProvisioning()
	{
		// EasTask passes null here; this override passes the task's own sync request.
		getTaskAccount().scheduleDownloadPolicies(getSyncRequest());
	}
}
