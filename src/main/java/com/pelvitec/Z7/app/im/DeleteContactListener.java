/*
 * Dialog button handler that deletes one contact. On click it logs the contact name, then looks up
 * that buddy through the instant messaging service and deletes it.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

import com.pelvitec.Z7.buddy.roster.InstantMessagingService;
import com.pelvitec.Z7.shared.Z7Logger;

class DeleteContactListener implements DialogInterface.OnClickListener {
    final ContactListActivity activity;
    final String contactName;
    final InstantMessagingService service;
    DeleteContactListener(ContactListActivity ctx, String name, InstantMessagingService s) {
        activity = ctx;
        contactName = name;
        service = s;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Z7Logger.fine("ContactListActivity", "Deleting contact " + contactName);
        // The callback is null, so this code gets no result from the delete request; the list
        // picks up the change through other notifications.
        service.buddy(contactName).delete(null);
    }
}
