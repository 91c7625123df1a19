/*
 * Click handler that only finishes the relogin activity, taking no other action.
 */
package com.pelvitec.Z7.app;

import android.view.View;

class ReloginCancelClickListener implements View.OnClickListener {
    final AccountReloginActivity activity;

    ReloginCancelClickListener(AccountReloginActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
