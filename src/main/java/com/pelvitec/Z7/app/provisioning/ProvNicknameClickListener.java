/*
 * Handles the save click on the nickname screen. Nothing happens until the nickname editor
 * validates. It then turns the sync spinner position into a sync mode and interval, and reads the
 * past-days and truncate values from parallel arrays. Finally it posts the account update and
 * starts the progress task, in that order.
 */
package com.pelvitec.Z7.app.provisioning;

import java.util.List;

import android.view.View;
import android.view.View.OnClickListener;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.shared.SyncMode;
import com.pelvitec.Z7.shared.Z7Logger;

class ProvNicknameClickListener implements OnClickListener
{
    final ProvNickname nickname;
    
    ProvNicknameClickListener(final ProvNickname nickname)
    {
        this.nickname = nickname;
    }
    
    /**
     * Implements the OnClickListener callback
     */
    @Override
    public void onClick(final View v)
    {
        Z7Logger.finest("ProvNickname", "onClick()" + v);
        if (nickname.nicknameEditor.validate()) {
            SyncMode sync = SyncMode.PUSH;
            String interval = "";
            // When the autosync-modes resource is false, the spinner is ignored and the result
            // stays PUSH with an empty interval.
            if (!nickname.getResources().getBoolean(R.bool.autosync_modes_enabled)) {
                sync = SyncMode.PUSH;
            }
            else {
                final int selection = nickname.syncSpinner.getSelectedItemPosition();
                // The first item is push and the last is manual; items in between map to the
                // autosync intervals shifted by one. For example, with 5 items, position 2 gives
                // PULL with interval list entry 1.
                if (selection == 0) {
                    sync = SyncMode.PUSH;
                }
                else if (selection == nickname.syncSpinner.getCount() - 1) {
                    sync = SyncMode.MANUAL;
                }
                else {
                    sync = SyncMode.PULL;
                    final List<String> intervals = AppUtility.getAutosyncIntervals(nickname.clientApp.getBaseContext());
                    interval = intervals.get(selection - 1);
                }
            }
            // Spinner positions index pastDaysValues and truncateValues directly, so each array
            // must line up entry for entry with its spinner.
            nickname.postAccountUpdate(
                    nickname.nicknameEditor.getNickname(),
                    Integer.valueOf(nickname.pastDaysValues[nickname.pastDaysSpinner.getSelectedItemPosition()]),
                    Integer.valueOf(nickname.truncateValues[nickname.truncateSpinner.getSelectedItemPosition()]),
                    sync.name(), interval);
            nickname.runProgressTask();
        }
    }
}
