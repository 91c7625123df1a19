/*
 * Makes one setFlag call on the IM engine for a buddy, passing its account id, its accountName and
 * the stored boolean; BuddyImpl creates it with true or false and hands it to start.
 */
package com.pelvitec.Z7.buddy.roster;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.im.ImApi;

class AutoSubscribeCall implements RemoteCallback
{
    final BuddyImpl buddy;
    final boolean enabled;

    AutoSubscribeCall(BuddyImpl buddy, boolean enabled)
    {
        this.buddy = buddy;
        this.enabled = enabled;
    }

    @Override
    public void onResult(Object obj) throws RemoteException
    {
        invoke((ImApi) obj);
    }

    public void invoke(ImApi imapi) throws RemoteException
    {
        imapi.setFlag(buddy.accountId, buddy.accountName, enabled);
    }
}
