/*
 * Makes one setAlias call on the IM engine with the buddy's account id and accountName;
 * BuddyImpl.loadRoster starts it with no callback, and remote exceptions propagate from onResult.
 */
package com.pelvitec.Z7.buddy.roster;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.im.ImApi;

class RosterLoadCall implements RemoteCallback
{
    final BuddyImpl buddy;

    RosterLoadCall(BuddyImpl buddy)
    {
        this.buddy = buddy;
    }

    @Override
    public void onResult(Object obj) throws RemoteException
    {
        invoke((ImApi) obj);
    }

    public void invoke(ImApi imapi) throws RemoteException
    {
        imapi.setAlias(buddy.accountId, buddy.accountName);
    }
}
