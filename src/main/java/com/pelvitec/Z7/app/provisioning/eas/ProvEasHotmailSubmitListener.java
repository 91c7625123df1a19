package com.pelvitec.Z7.app.provisioning.eas;

import android.view.View;

/**
 * Click listener for the next button on the Hotmail login screen.
 */
class ProvEasHotmailSubmitListener implements View.OnClickListener {
    
    final ProvEasHotmailLoginActivity activity;
    
    ProvEasHotmailSubmitListener(final ProvEasHotmailLoginActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(final View v) {
        activity.getIspNames();
    }
}
