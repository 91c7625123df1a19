/*
 * Implements the IM service for one account id by creating a call object per request and passing
 * it to the shared ServiceDispatcher. Parameters, presence and settings go through checkThenRun
 * with the account id, while getStatus and getPresence go through start. Results come back only
 * through the Callback that a call carries. signOut is a setPresence with status code 7, the next
 * account name as its message and no callback.
 */
package com.pelvitec.Z7.buddy.roster;

import android.os.Bundle;

import com.pelvitec.Z7.account2.ServiceDispatcher;
import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.shared.Z7Logger;

public class InstantMessagingServiceImpl
    implements InstantMessagingService
{
    final int accountId;
    private final ServiceDispatcher service;

    public InstantMessagingServiceImpl(int accountId, ServiceDispatcher service)
    {
        this.accountId = accountId;
        this.service = service;
    }

    @Override
    public void setAccountParameters(Bundle parameters) {
		SetParametersCall call = new SetParametersCall(this, parameters);
		this.service.checkThenRun(call, accountId);
	}

    @Override
    public void getStatus(Callback callback)
    {
        service.start(new GetStatusCall(this, callback));
    }

    @Override
    public void setPresence(PresenceInfo presence, Callback callback)
    {
        service.checkThenRun(new SetPresenceCall(this, presence, callback), accountId);
    }

    @Override
    public void signOut(String nextAccount)
    {
        Z7Logger.fine("InstantMessagingServiceImpl", (new StringBuilder()).append("Signing out from account ").append(accountId).toString());
        setPresence(new PresenceValue(7, nextAccount, false), null);
    }

    @Override
    public void updateSettings(boolean useChatSettings, boolean autoSubscribe, String statusMessage, boolean ftLogging, boolean chatLogging)
    {
        service.checkThenRun(new SetCredentialsCall(this, useChatSettings, autoSubscribe, statusMessage, ftLogging, chatLogging), accountId);
    }

    @Override
    public BuddyActions buddy(String buddyId)
    {
        // A new BuddyImpl is built on every call, sharing this account id and dispatcher, so buddy
        // objects are not cached.
        return new BuddyImpl(buddyId, accountId, service);
    }

    @Override
    public void getPresence(Callback callback)
    {
        service.start(new GetPresenceCall(this, callback));
    }
}
