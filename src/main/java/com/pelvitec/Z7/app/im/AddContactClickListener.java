/*
 * Click listener that asks the add-contact activity to run its inviteContacts step; it keeps no
 * state besides the activity.
 */
package com.pelvitec.Z7.app.im;

import android.view.View;

/**
 * Click listener that invites the entered contacts.
 */
class AddContactClickListener implements View.OnClickListener {
    final AddContactActivity activity;

    AddContactClickListener(final AddContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.inviteContacts();
    }
}
