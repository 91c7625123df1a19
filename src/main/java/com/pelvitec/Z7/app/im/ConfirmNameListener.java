/*
 * Confirms the presence dialog. On click it reads the chosen presence type from the spinner and a
 * status string, passes both to the contact list view, and then hides the soft keyboard for the
 * dialog layout.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

class ConfirmNameListener implements DialogInterface.OnClickListener {
    final ContactListView view;
    final Spinner typeSpinner;
    final EditText nameField;
    final View dialogView;

    ConfirmNameListener(ContactListView v, Spinner spinner, EditText field, View layout) {
        view = v;
        typeSpinner = spinner;
        nameField = field;
        dialogView = layout;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cast requires every spinner item to be a PresenceItem.
        PresenceItem item = (PresenceItem)typeSpinner.getSelectedItem();
        String status = "";
        // A disabled field means the status can't be edited for this type, so the view's current
        // status text is kept; if that text is null the status stays empty.
        if(nameField.isEnabled()) {
            status = nameField.getText().toString();
        } else {
            if(view.presence.getStatusText() != null) {
                status = view.presence.getStatusText();
            }
        }
        view.updatePresence(item.getItemId(), status);
        view.hideKeyboard(dialogView);
    }
}
