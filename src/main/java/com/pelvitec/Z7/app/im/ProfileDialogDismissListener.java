/*
 * Dismiss handler for the profile dialog. It calls removeDialog with the profile menu id, so the
 * activity builds that dialog again next time instead of reusing the old one.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

import com.valrevio.Z7.R;

class ProfileDialogDismissListener implements DialogInterface.OnDismissListener {
    final ContactListActivity activity;
    ProfileDialogDismissListener(ContactListActivity ctx) {
        activity = ctx;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.removeDialog(R.id.menu_view_profile);
    }
}
