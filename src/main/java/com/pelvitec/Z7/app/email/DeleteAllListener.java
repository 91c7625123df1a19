/*
 * Click handler that takes every selected message from the list adapter and asks the activity to
 * confirm deleting them, with the all flag set to true.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;

import com.pelvitec.Z7.mail.service.EmailRef;

class DeleteAllListener implements View.OnClickListener {

    final EmailListActivity activity;

    DeleteAllListener(EmailListActivity listActivity) {
        activity = listActivity;
    }

    @Override
    public void onClick(View view) {
        EmailRef[] messages = activity.adapter.getSelectedItems();
        activity.confirmDelete(messages, true);
    }
}
