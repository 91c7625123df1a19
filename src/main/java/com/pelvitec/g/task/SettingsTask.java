/*
 * Sends a ContactRecord through ExchangeSession.sendSettings, passing this task along, and hands a
 * non-null ContactGroup result to the SettingsCallback. An IOException from the session is
 * rethrown as an ActiveSyncException. execute returns null whenever it does not throw.
 */
package com.pelvitec.g.task;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.contacts.ContactGroup;
import com.pelvitec.eas.contacts.ContactRecord;
import com.pelvitec.g.session.ExchangeSession;
import com.pelvitec.g.session.callback.SettingsCallback;

import java.io.IOException;

public class SettingsTask extends EasTask {

	public SettingsTask(ExchangeSession service, SettingsCallback store, ContactRecord request) 
	{
	  	mEas = service;
		mRequest = request;
		mSettingsStore = store;
	}

	@Override
    public Object execute() throws ActiveSyncException {

		getLogger().debug("SettingsTask", "executing SettingsTask");
		try 
		{
			ContactGroup settings = mEas.sendSettings(mRequest,this);
			// A null result is not reported to the callback at all.
			if (settings != null)
			  mSettingsStore.onSettings(settings);
		} 
		catch (IOException e) 
		{
			throw new ActiveSyncException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, "Failed to parse Settings response", e);
		}

		return null;
	}

	@Override
	public String  getTaskName()
	{
		return "SettingsTask";
	}
	
	private ExchangeSession mEas;

  private ContactRecord mRequest;

  private SettingsCallback mSettingsStore;
	
}
