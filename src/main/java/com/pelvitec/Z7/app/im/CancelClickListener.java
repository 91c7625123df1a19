/*
 * Dialog button handler that looks up the buddy for the stored username in the messaging service
 * and declines its invitation with no completion callback. It does this whichever button index is
 * passed.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

import com.pelvitec.Z7.buddy.roster.InstantMessagingService;

class CancelClickListener implements DialogInterface.OnClickListener {

    final AllChatsActivity activity;
    final InstantMessagingService registry;
    final String username;

    CancelClickListener(AllChatsActivity activity,
                        InstantMessagingService registry,
                        String username) {
        this.activity = activity;
        this.registry = registry;
        this.username = username;
    }

    public void onClick(DialogInterface dialog, int which) {

        registry.buddy(username).declineInvitation(null);
    }
}
