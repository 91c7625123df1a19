/*
 * Dialog button handler that blocks one contact. On click it looks up the buddy for the stored
 * contact id through the instant messaging service and blocks it.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

import com.pelvitec.Z7.buddy.roster.InstantMessagingService;

class BlockContactListener implements DialogInterface.OnClickListener {
    final ContactListActivity activity;
    final InstantMessagingService service;
    final String contactId;
    BlockContactListener(ContactListActivity ctx, InstantMessagingService s, String id) {
        activity = ctx;
        service = s;
        contactId = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The callback is null, so no result of the block request comes back to this code.
        service.buddy(contactId).block(null);
    }
}
