/*
 * Forwards connection-service bundles to the owning activity's onInit, but skips them once the
 * activity is finishing so late callbacks do not reach a closing screen.
 */
package com.pelvitec.app.ping;

import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.service.systemmanager.ConnectionListener;

/*package*/ class PingAppCallback extends ConnectionListener {

    public PingAppCallback(PingAppBaseActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    PingAppBaseActivity activity;

    @Override
    public void onBundle(Bundle bundle) {
        if (!activity.isFinishing()) {
            activity.onInit(bundle);
        }
    }
}
