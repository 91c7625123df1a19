/*
 * Passes a buddy's account id, its accountName and the new name to the engine's addEntry;
 * BuddyImpl.renameContact sends it through checkThenRun with no callback, so no result returns.
 */
package com.pelvitec.Z7.buddy.roster;

import android.os.RemoteException;

import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.im.ImApi;

class RenameContactCall implements RemoteCallback
{
    final BuddyImpl buddy;
    final String name;

    RenameContactCall(BuddyImpl buddy, String name)
    {
        this.buddy = buddy;
        this.name = name;
    }

    @Override
    public void onResult(Object obj) throws RemoteException
    {
        invoke((ImApi) obj);
    }

    public void invoke(ImApi imapi) throws RemoteException
    {
        imapi.addEntry(buddy.accountId, buddy.accountName, name);
    }
}
