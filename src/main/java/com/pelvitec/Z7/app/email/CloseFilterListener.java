/*
 * Click handler for the filter frame's close control: it clears the activity's search, then logs
 * the close at the finest level.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;

import com.pelvitec.Z7.shared.Z7Logger;

class CloseFilterListener implements View.OnClickListener {

    final EmailListActivity activity;

    CloseFilterListener(EmailListActivity listActivity) {
        activity = listActivity;
    }

    @Override
    public void onClick(View v) {
        activity.clearSearch();
        Z7Logger.finest("EmailListActivity", "onClick - close filter frame");
    }
}
