/*
 * Marks every currently selected list message as read or unread in one click, clearing the
 * selection and refreshing the multiselect footer before the state change is applied.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;

import com.pelvitec.Z7.mail.service.EmailRef;

class ActionListener implements View.OnClickListener {

    final EmailListActivity activity;
    final boolean read;

    ActionListener(EmailListActivity listActivity, boolean read) {
        activity = listActivity;
        this.read = read;
    }

    @Override
    public void onClick(View view) {
        // The selection is captured before it is cleared, so the array still holds the messages
        // the user picked.
        EmailRef[] messages = activity.adapter.getSelectedItems();
        activity.adapter.clearSelection();
        activity.updateMultiselectFooter();
        // read is the state applied to every captured message.
        activity.markMessagesRead(messages, read);
    }
}
