/*
 * Maps the account's gateway status code from the IM engine onto PresenceStatus by ordinal and
 * reports the result to an optional Callback.
 */
package com.pelvitec.Z7.buddy.roster;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.im.ImApi;
import com.pelvitec.Z7.shared.Z7Logger;

class GetStatusCall implements RemoteCallback
{
    final InstantMessagingServiceImpl impl;
    final Callback callback;

    GetStatusCall(InstantMessagingServiceImpl impl, Callback callback)
    {
        this.impl = impl;
        this.callback = callback;
    }

    @Override
    public void onResult(Object obj) throws RemoteException
    {
        invoke((ImApi) obj);
    }

    public void invoke(ImApi imapi) throws RemoteException
    {
        PresenceStatus presencestatus = PresenceStatus.UNKNOWN;
        int i = 0;
        try
        {
            i = imapi.getStatus(impl.accountId);
            // The code indexes values() directly: 2 gives OFFLINE, while 6 or -1 is out of range,
            // is logged, and leaves UNKNOWN in place.
            presencestatus = PresenceStatus.values()[i];
        }
        catch(ArrayIndexOutOfBoundsException arrayindexoutofboundsexception)
        {
            Z7Logger.severe("InstantMessagingServiceImpl", (new StringBuilder()).append("Invalid gateway status ").append(i).append(" for account ").append(impl.accountId).toString());
            return;
        }
        finally
        {
            // This finally block runs after the return in the catch and after a RemoteException
            // too, so a set callback receives UNKNOWN in those cases.
            if(callback != null)
                callback.onResult(presencestatus);
        }
    }
}
