package com.pelvitec.Z7.app.email;

import android.widget.CompoundButton;

/**
 * Listener for a single account box. It keeps the "all" box in step with the account rows.
 */
public final class PauseAccountListAdapter$OneCheckedListener implements android.widget.CompoundButton.OnCheckedChangeListener {

    final PauseAccountListAdapter adapter;

    public PauseAccountListAdapter$OneCheckedListener(PauseAccountListAdapter adapter, PauseAccountListAdapter handler) {
        this.adapter = adapter;
        owner = handler;
    }
    private PauseAccountListAdapter owner;

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        owner.setItemChecked(buttonView, isChecked);

        // With one account there is no "all" row to update.
        if (owner.getCount() > 1) {
            // then update the all-checkbox
            if (owner.areAllCheckedFrom(1)) {
                owner.setChecked(0, true);
            } else {
                owner.setChecked(0, false);
            }
            owner.notifyDataSetChanged();
        }
    }
}
