/*
 * Click handler that calls savePassword on the relogin activity, whichever view was clicked.
 */
package com.pelvitec.Z7.app;

import android.view.View;

class ReloginClickListener implements View.OnClickListener {
    final AccountReloginActivity activity;

    ReloginClickListener(AccountReloginActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        activity.savePassword();
    }
}
