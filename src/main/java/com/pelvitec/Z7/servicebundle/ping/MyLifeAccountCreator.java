/*
 * Drives account creation through BaseService callbacks and reports the outcome to the client that
 * owns the account's source id. selectConnector picks the connector whose field 49 equals
 * "mylife". A failed connector fetch or a failed login sends an error callback. A successful login
 * turns on the saved-password and auto-sign-in preferences, starts the ping service and sends a
 * success callback. Both outcomes use PING_CALLBACK_ACCOUNT_CREATED, so the receiver tells them
 * apart by the other createCallback arguments.
 */
package com.pelvitec.Z7.servicebundle.ping;

import android.os.Bundle;

import com.pelvitec.Z7.service.CommonAdapter;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.shared.PingCallbackCode;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.AppContext;
import com.pelvitec.contact.BaseService;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;

import java.util.List;
import java.util.logging.Level;

public class MyLifeAccountCreator extends BaseService
{
	public MyLifeAccountCreator(AppContext appContext, ClientContext clientContext, FeedEntry smuser)
	{
		// Passes scope set scopes5 and the same log tag that this class uses in its log lines.
		super(appContext, clientContext, CommonAdapter.scopes5, "Z7MyLifeAccountCreator", smuser);
	}
	
	@Override
	public FeedEntry selectConnector(List connectors)
	{
		FeedEntry original = null;
		// Returns the first match in list order; an empty list or no match gives null.
		for (int i = 0; i < connectors.size(); i++)
		{
			original = (FeedEntry) connectors.get(i);
			if (original.getField(49).equals("mylife"))
			{
				return original;
			}
		}
		return null;
	}
	
	/**
	 * @see com.pelvitec.contact.BaseService#onGetConnectorsFailed(com.pelvitec.model.Failure)
	 */
	@Override
	public void onGetConnectorsFailed(Failure error)
	{
		super.onGetConnectorsFailed(error);
		if (Z7Logger.isLoggable(Level.SEVERE))
		{
			Z7Logger.log(Level.SEVERE, "Z7MyLifeAccountCreator", "My Life Account Get Connectors Failed.");
		}
		reportResult(error);
	}
	
	/**
	 * @see com.pelvitec.contact.BaseService#onLoginFailed(com.pelvitec.model.Failure)
	 */
	@Override
	public void onLoginFailed(Failure error)
	{
		super.onLoginFailed(error);
		if (Z7Logger.isLoggable(Level.SEVERE))
		{
			Z7Logger.log(Level.SEVERE, "Z7MyLifeAccountCreator", "My Life Account Login Failed.");
		}
		reportResult(error);
	}
	
	/**
	 * @see com.pelvitec.contact.BaseService#onLoginSucceeded(int)
	 */
	@Override
	public void onLoginSucceeded(int transactionId)
	{
		super.onSuccess();
		
		if (Z7Logger.isLoggable(Level.INFO))
		{
			Z7Logger.log(Level.INFO, "Z7MyLifeAccountCreator", "Set IM Parameters.");
		}
		
		// Get Set of Preferences for this account and set some parameters.
		PreferencesFactory.getAccountPreferences(appContext.getContext(),
				transactionId, account.getSourceId()).edit().putBoolean(
				"checkbox_save_password", true).putBoolean(
				"checkbox_auto_sign_in", true).commit();
		
		// Enable ping service
		PingUtils.startPingService(appContext.getContext());
		
		// Create success bundle.
		Bundle data = appContext.getCallbackSender().createCallback(
				PingCallbackCode.PING_CALLBACK_ACCOUNT_CREATED.getCode(), 4);
		// Unlike the failure callback built in reportResult, this one carries no err_code bundle.
		appContext.getCallbackSender().sendCallback(data, account.getSourceId());
	}
	
	private void reportResult(Failure error)
	{
		// A null failure is reported as GENERAL_ERROR, so the callback always carries an error
		// code.
		if (error == null)
		{
			error = new Failure(ErrorCode.GENERAL_ERROR);
		}
		// Record the error code reporting the error.
		Bundle values = new Bundle();
		// The value sent is the hash code of the error code object.
		values.putInt("err_code", error.getErrorCode().hashCode());
		
		Bundle data = appContext.getCallbackSender().createCallback(
				PingCallbackCode.PING_CALLBACK_ACCOUNT_CREATED.getCode(), 5, 0, null,
				values);
		appContext.getCallbackSender().sendCallback(data, account.getSourceId());
	}
}
