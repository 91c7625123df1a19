/*
 * Dialog button handler that unblocks one contact. On click it logs the list's selected item, then
 * looks up the buddy for the stored contact id through the instant messaging service and unblocks
 * it.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

import com.pelvitec.Z7.buddy.roster.InstantMessagingService;
import com.pelvitec.Z7.shared.Z7Logger;

class UnblockContactListener implements DialogInterface.OnClickListener {
    final ContactListActivity activity;
    final InstantMessagingService service;
    final String contactId;
    UnblockContactListener(ContactListActivity ctx, InstantMessagingService s, String id) {
        activity = ctx;
        service = s;
        contactId = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The logged value comes from the list's current selection, while the unblock below uses
        // contactId, and no callback is passed.
        Z7Logger.fine("ContactListActivity", "Unblock " + activity.listView.contactsList.getSelectedItem());
        service.buddy(contactId).unblock(null);
    }
}
