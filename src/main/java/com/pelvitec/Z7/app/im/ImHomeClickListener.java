package com.pelvitec.Z7.app.im;

import android.view.View;

/**
 * Click listener that starts the sign out action.
 */
class ImHomeClickListener implements View.OnClickListener {
    final ImHomeActivity activity;

    ImHomeClickListener(ImHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        // Any click on the bound view starts sign out.
        activity.signOutActionStart();
    }
}
