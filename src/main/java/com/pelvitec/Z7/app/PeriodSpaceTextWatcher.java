/*
 * Text watcher that records the position in onTextChanged and rewrites the text in
 * afterTextChanged. TextWatcher allows changes to the Editable only in the after callback.
 */
package com.pelvitec.Z7.app;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * When ". " is inserted in a single edit, replaces the period with a space.
 */
public class PeriodSpaceTextWatcher implements TextWatcher
{
    int pendingSpaceIndex = -1;

    @Override
    public void afterTextChanged(Editable s) {
        // The index is cleared before replace because replace calls this watcher again; clearing
        // first keeps it from replacing forever.
        if (pendingSpaceIndex != -1) {
            int index = pendingSpaceIndex;
            pendingSpaceIndex = -1;
            s.replace(index, index + 1, " ");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only a pure two-character insertion qualifies. For example, inserting ". " at start 5
        // sets the pending index to 5, and that period then becomes a space.
        if (before == 0 && count == 2) {
            if (s.toString().substring(start, start + 2).equals(". ")) {
                pendingSpaceIndex = start;
            }
        }
    }
}
