package com.pelvitec.Z7.buddy.roster;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.account2.RemoteCallback;
import com.pelvitec.Z7.common.im.ImApi;
import com.pelvitec.Z7.shared.ImRosterAction;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Runs one roster action by passing the action's string form to setNote (modifyRosterEntry).
 * Failures are logged, not rethrown.
 */
class RosterCommandCall
    implements RemoteCallback
{
    final BuddyImpl buddy;
    final ImRosterAction action;
    final Callback callback;

    RosterCommandCall(BuddyImpl buddy, ImRosterAction action, Callback callback)
    {
        this.buddy = buddy;
        this.action = action;
        this.callback = callback;
    }

    public void invoke(ImApi imapi)
    {
        try
        {
            imapi.setNote(buddy.accountId, buddy.accountName, action.toString());
        }
        catch(Exception exception)
        {
            // Every exception is swallowed here, so the callback below always runs.
            Z7Logger.severe("BuddyImpl", exception.getMessage(), exception);
        }
        // the callback is notified whether or not the command succeeded
        if(callback != null)
        {
            // The callback gets null on both paths, so it cannot tell success from failure.
            callback.onResult(null);
        }
    }

    @Override
    public void onResult(Object obj)
    {
        invoke((ImApi) obj);
    }
}
