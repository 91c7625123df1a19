/*
 * Dialog button handler that accepts the invitation from the stored username through the messaging
 * service, with no completion callback, for any button index.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

import com.pelvitec.Z7.account2.Callback;
import com.pelvitec.Z7.buddy.roster.InstantMessagingService;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    final AllChatsActivity activity;
    final InstantMessagingService registry;
    final String username;

    ConfirmClickListener(AllChatsActivity activity,
                         InstantMessagingService registry,
                         String username) {
        this.activity = activity;
        this.registry = registry;
        this.username = username;
    }

    public void onClick(DialogInterface dialog, int which) {

        // The cast fixes which acceptInvitation signature the null argument matches.
        registry.buddy(username).acceptInvitation((Callback) null);
    }
}
