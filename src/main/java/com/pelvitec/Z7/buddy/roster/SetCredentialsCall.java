/*
 * Forwards the five settings from InstantMessagingServiceImpl.updateSettings to the engine's
 * updateSettings for the account, keeping their order. Remote exceptions are not caught here.
 */
package com.pelvitec.Z7.buddy.roster;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.im.ImApi;

class SetCredentialsCall
    implements RemoteCallback
{
    final InstantMessagingServiceImpl impl;
    /**
     * By that caller's argument order, first is useChatSettings, second autoSubscribe, value the
     * status message, third ftLogging and fourth chatLogging.
     */
    final boolean first;
    final boolean second;
    final String value;
    final boolean third;
    final boolean fourth;

    SetCredentialsCall(InstantMessagingServiceImpl impl, boolean first, boolean second, String value, boolean third, boolean fourth)
    {
        this.impl = impl;
        this.first = first;
        this.second = second;
        this.value = value;
        this.third = third;
        this.fourth = fourth;
    }

    public void invoke(ImApi imapi) throws RemoteException
    {
        imapi.updateSettings(impl.accountId, first, second, value, third, fourth);
    }

    @Override
    public void onResult(Object obj) throws RemoteException
    {
        invoke((ImApi) obj);
    }

}
