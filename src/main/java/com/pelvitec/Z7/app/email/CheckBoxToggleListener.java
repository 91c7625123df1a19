/*
 * Click listener that flips the checked state of a given checkbox, so that tapping a whole row
 * toggles it.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;
import android.widget.CheckBox;

class CheckBoxToggleListener implements View.OnClickListener {
	final PauseAccountListAdapter adapter;
	final CheckBox checkBox;
	

	CheckBoxToggleListener(PauseAccountListAdapter adapter, CheckBox checkBox) {
		this.adapter = adapter;
		this.checkBox = checkBox;
	}
	
	
    public void onClick(View view) {
        // A null checkbox makes the click a no-op.
        if (checkBox != null) {
            checkBox.setChecked(!checkBox.isChecked());
        }
    }
}
