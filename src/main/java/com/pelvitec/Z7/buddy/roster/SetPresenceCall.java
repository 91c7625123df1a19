/*
 * Sends a PresenceInfo's status, message and visibility to the engine's sendMessage for the
 * account, and reports success to an optional Callback as Boolean true. Any exception, including
 * one from a null presence, is logged and reported as false. signOut passes a null callback, so
 * for sign-out only the log records a failure.
 */
package com.pelvitec.Z7.buddy.roster;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.im.ImApi;
import com.pelvitec.Z7.shared.Z7Logger;

class SetPresenceCall
    implements RemoteCallback
{
    final InstantMessagingServiceImpl impl;
    final PresenceInfo presence;
    final Callback callback;

    SetPresenceCall(InstantMessagingServiceImpl impl, PresenceInfo presence, Callback callback)
    {
        this.impl = impl;
        this.presence = presence;
        this.callback = callback;
    }

    @Override
    public void onResult(Object obj)
    {
        invoke((ImApi) obj);
    }

    public void invoke(ImApi imapi)
    {
        try
        {
            imapi.sendMessage(impl.accountId, presence.getStatus(), presence.getMessage(), presence.isVisible());
            if(callback != null)
            {
                callback.onResult(Boolean.valueOf(true));
            }
        }
        catch(Exception exception)
        {
            Z7Logger.severe("InstantMessagingServiceImpl", exception.getMessage(), exception);
            if(callback != null)
            {
                callback.onResult(Boolean.valueOf(false));
            }
        }
    }
}
