/*
 * Runs when the user confirms a delete: it logs the message count, removes the messages from the
 * adapter's selection and asks the activity to delete them.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

import com.pelvitec.Z7.mail.service.EmailRef;
import com.pelvitec.Z7.shared.Z7Logger;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final EmailListActivity activity;

    final EmailRef[] messages;
    final boolean deleteAll;

    DeleteConfirmListener(EmailListActivity listActivity, EmailRef[] refs, boolean all) {
        activity = listActivity;
        messages = refs;
        deleteAll = all;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int sel) {
        Z7Logger.info("EmailListActivity", "Delete requested for " + messages.length + " messages");
        // When the whole selection is being deleted, clearing it is enough; otherwise each ref's
        // selection is toggled, so refs that were selected become unselected.
        if (deleteAll) {
            activity.adapter.clearSelection();
        } else {
            for (EmailRef ref : messages) {
                activity.adapter.toggleSelection(ref);
            }
        }
        activity.deleteMessages(messages);
    }
}
