package com.pelvitec.Z7.app.email;

import android.widget.CompoundButton;

/**
 * Listener for the "all accounts" box. It copies that box's state to every account row.
 */
public final class PauseAccountListAdapter$AllCheckedListener implements android.widget.CompoundButton.OnCheckedChangeListener {

    final PauseAccountListAdapter adapter;

    public PauseAccountListAdapter$AllCheckedListener(PauseAccountListAdapter adapter, PauseAccountListAdapter handler) {
        this.adapter = adapter;
        owner = handler;
    }
    private PauseAccountListAdapter owner;

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Stores row 0's own state first; setAllChecked only touches rows 1 and up.
        owner.setItemChecked(buttonView, isChecked);
        // check or uncheck the other checkboxes
        owner.setAllChecked(isChecked);
        // Rebinds the rows so the other boxes show the new states.
        owner.notifyDataSetChanged();
    }
}
