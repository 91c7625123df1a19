/*
 * Calls the engine's setToken with only the buddy's accountName and no account id;
 * BuddyImpl.syncRoster starts it without a callback, and remote exceptions propagate from
 * onResult.
 */
package com.pelvitec.Z7.buddy.roster;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.im.ImApi;

class SyncRosterCall implements RemoteCallback
{
    final BuddyImpl buddy;

    SyncRosterCall(BuddyImpl buddy)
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
        imapi.setToken(buddy.accountName);
    }
}
