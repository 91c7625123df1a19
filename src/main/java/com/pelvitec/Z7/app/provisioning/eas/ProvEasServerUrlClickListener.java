/*
 * Next handler for the EAS login screen. It reads the server text from the activity and rejects it
 * unless it begins with "http"; otherwise it starts the progress display and passes the URL to the
 * account manager's syncer.
 */
package com.pelvitec.Z7.app.provisioning.eas;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.ErrorCode;

/**
 * OnClickListener for the next button on the EAS server URL page.
 */
class ProvEasServerUrlClickListener implements View.OnClickListener {
    
    final ProvEasLoginActivity activity;
    
    ProvEasServerUrlClickListener(final ProvEasLoginActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(final View v) {
        String url = activity.defaultEmailDomains();
        // A null server text makes the click do nothing.
        if (url != null) {
            Z7Logger.finest("ProvLogin", "Url: " + url);
            if (!url.startsWith("http")) {
                // invalid
                final Bundle reason = new Bundle();
                final int key = ErrorCode.INVALID_SERVER_URL.hashCode();
                reason.putString("subject", activity.stringResources.getErrorTitle(key));
                reason.putString("message", activity.stringResources.getErrorText(key));
                final Message msg = new Message();
                msg.setData(reason);
                // The error bundle goes to handleMessage directly on the click thread, not through
                // a handler queue.
                activity.handleMessage(msg);
            } else {
                activity.startProgress(null);
                activity.accountManager.getSyncer().setPassword(url);
            }
        }
    }
}
