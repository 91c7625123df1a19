/*
 * Click handler for the status button that asks the activity to show the managed dialog whose id
 * is R.id.status_button.
 */
package com.pelvitec.Z7.app.im;

import android.view.View;

import com.valrevio.Z7.R;

class StatusButtonClickListener implements View.OnClickListener {
    final ContactListView view;
    StatusButtonClickListener(ContactListView v) {
        view = v;
    }

    @Override
    public void onClick(View v) {
        view.activity.showDialog(R.id.status_button);
    }
}
