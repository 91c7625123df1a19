/*
 * Click listener that flips the given check box on each click of the view it is set on, so the box
 * can be toggled from another view.
 */
package com.pelvitec.Z7.app.im;

import android.view.View;
import android.widget.CheckBox;

class CheckBoxToggleListener implements View.OnClickListener {
    final SignOutAccountListAdapter signOutAccountListAdapter;
    final CheckBox checkBox;

    CheckBoxToggleListener(
            final SignOutAccountListAdapter signOutAccountListAdapter,
            final CheckBox checkBox) {

        this.signOutAccountListAdapter = signOutAccountListAdapter;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        // With a null check box the click does nothing.
        if (checkBox != null) {
            checkBox.setChecked(!checkBox.isChecked());
        }
    }
}
