/*
 * Hands an account-parameter Bundle to the engine's handleBundle for
 * InstantMessagingServiceImpl.setAccountParameters. There is no callback, so a failure shows only
 * in the log.
 */
package com.pelvitec.Z7.buddy.roster;

import android.os.Bundle;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.im.ImApi;
import com.pelvitec.Z7.shared.Z7Logger;

class SetParametersCall
    implements RemoteCallback
{
    final InstantMessagingServiceImpl impl;
    final Bundle bundle;

    SetParametersCall(InstantMessagingServiceImpl impl, Bundle parameters)
    {
        this.impl = impl;
        this.bundle = parameters;
    }

    public void invoke(ImApi imapi)
    {
        try
        {
            imapi.handleBundle(bundle);
        }
        catch(Exception exception)
        {
            // Every exception is logged and swallowed, so nothing thrown by handleBundle leaves
            // onResult.
            Z7Logger.severe("InstantMessagingServiceImpl", "exception occurred in setAccountParameters: ", exception);
        }
    }

    @Override
    public void onResult(Object obj)
    {
        invoke((ImApi) obj);
    }
}
