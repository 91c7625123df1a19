package com.pelvitec.Z7.app.im;

import android.view.View;

import com.valrevio.Z7.R;

/**
 * Shows the appropriate dialog depending on the users
 * status icon click.
 */
class StatusIconClickListener implements View.OnClickListener {
    final ContactListView view;
    StatusIconClickListener(ContactListView v) {
        view = v;
    }

    @Override
    public void onClick(View v) {
        // The clicked view's id doubles as the dialog id.
        view.activity.showDialog(R.id.statusIcon);
    }
}
