/*
 * Handler created on the constructing thread's looper whose handleMessage ignores every message it
 * receives.
 */
package com.pelvitec.app.ping;

import android.os.Handler;
import android.os.Message;

/*package*/ class PingAppHandler extends Handler {

    PingAppHandler(PingAppBaseActivity activity) {
        this.activity = activity;
    }

    PingAppBaseActivity activity;

    @Override
    public void handleMessage(Message msg) {
    }
}
