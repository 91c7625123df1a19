/*
 * Dialog button handler that accepts a pending friend invitation. On click it logs the sender's
 * name, asks the instant messaging service for that sender's buddy entry, and calls
 * acceptInvitation with the callback given at construction.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.buddy.roster.InstantMessagingService;
import com.pelvitec.Z7.shared.Z7Logger;

class AcceptInvitationListener implements DialogInterface.OnClickListener {
    final ContactListActivity activity;
    final String senderName;
    final InstantMessagingService service;
    final Callback callback;
    AcceptInvitationListener(ContactListActivity ctx, String name, InstantMessagingService s, Callback c) {
        activity = ctx;
        senderName = name;
        service = s;
        callback = c;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Z7Logger.fine("ContactListActivity",
                      "Accepting friend invitation from '" + senderName + "'");
        // The button index is ignored, so any button wired to this listener accepts, and the
        // outcome is reported only through the stored callback.
        service.buddy(senderName).acceptInvitation(callback);
    }
}
