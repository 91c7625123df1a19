/*
 * One click handler serves the password screen's buttons. The cancel button finishes with
 * RESULT_CANCELED. Any other button validates the password and, on success, records usage and then
 * finishes with RESULT_OK.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.valrevio.Z7.R;

class PasswordEntryClickListener implements View.OnClickListener {
    final AppLockPasswordEntry entry;

    PasswordEntryClickListener(AppLockPasswordEntry entry) {
        this.entry = entry;
    }
    
    @Override
    public void onClick(View v) {
        if ((Button) v == (Button) entry.findViewById(R.id.button_cancel)) {
            entry.setResult(Activity.RESULT_CANCELED);
            entry.finish();
        } else {
            // A failed validation leaves the screen open and sets no result.
            if (entry.validatePassword()) {
                AppLock.recordUsage(entry);
                entry.setResult(Activity.RESULT_OK);
                entry.finish();
            }
        }
    }
}
