/*
 * Reads the account's own presence from the IM engine and reports it to an optional Callback as a
 * PresenceValue built from the mode and status text. Any exception, including the one a null
 * presence from getPresence would cause, is logged and answered with PresenceValue(0, null, false)
 * instead, so a non-null callback also gets a value when the read fails.
 */
package com.pelvitec.Z7.buddy.roster;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.im.ImApi;
import com.pelvitec.Z7.common.im.Z7ImPresence;
import com.pelvitec.Z7.shared.Z7Logger;

class GetPresenceCall
    implements RemoteCallback
{
    final InstantMessagingServiceImpl impl;
    final Callback callback;

    GetPresenceCall(InstantMessagingServiceImpl impl, Callback callback)
    {
        this.impl = impl;
        this.callback = callback;
    }

    @Override
    public void onResult(Object obj)
    {
        invoke((ImApi) obj);
    }

    /**
     * Builds a PresenceValue from the remote status and message. The third argument is always
     * false.
     */
    public void invoke(ImApi imapi)
    {
        try
        {
            Z7ImPresence myStatus = imapi.getPresence(impl.accountId);
            if(callback != null)
            {
                callback.onResult(
                		new PresenceValue
                		(
                				myStatus.getMode(), 
                				myStatus.getStatusText(), 
                				false
                		)
                );
            }
        }
        catch(Exception exception)
        {
            Z7Logger.severe("InstantMessagingServiceImpl", exception.getMessage(), exception);
            if(callback != null)
                callback.onResult(new PresenceValue(0, null, false));
        }
    }
}
