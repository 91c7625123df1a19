package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

import java.util.ArrayList;

/** Sets the own presence picked in the presence list, keeping the current status text. */
class PresenceListDialogListener implements DialogInterface.OnClickListener {
    final ContactListView view;
    final ArrayList items;

    PresenceListDialogListener(ContactListView view, ArrayList items) {
        this.view = view;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PresenceItem item = (PresenceItem) items.get(which);
        String status = "";
        if (view.presence != null && view.presence.getStatusText() != null) {
            status = view.presence.getStatusText();
        }
        view.updatePresence(item.getItemId(), status);
    }
}
