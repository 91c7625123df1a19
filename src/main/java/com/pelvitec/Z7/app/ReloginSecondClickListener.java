/*
 * Click handler that calls saveAndEnableSync on the relogin activity, whichever view was clicked.
 */
package com.pelvitec.Z7.app;

import android.view.View;

class ReloginSecondClickListener implements View.OnClickListener {
    final AccountReloginActivity activity;

    ReloginSecondClickListener(AccountReloginActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        activity.saveAndEnableSync();
    }
}
