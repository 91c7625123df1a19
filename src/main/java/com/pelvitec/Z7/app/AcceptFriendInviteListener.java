/*
 * Dialog button handler that accepts a pending friend invitation. On click it logs the sender's
 * name, looks up that user in the messaging service and approves the subscription. It passes the
 * stored callback along so the caller hears the outcome.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.buddy.roster.InstantMessagingService;
import com.pelvitec.Z7.shared.Z7Logger;

final class AcceptFriendInviteListener implements DialogInterface.OnClickListener {

    final InstantMessagingService friendService;
    final String userName;
    final Callback callback;

    AcceptFriendInviteListener(String userName, InstantMessagingService friendService,
      Callback callback) {
        this.userName = userName;
        this.friendService = friendService;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Z7Logger.fine("Utility", "Accepting friend invitation from '" + userName + "'");
        friendService.buddy(userName).approveSubscription(callback);
    }

}
