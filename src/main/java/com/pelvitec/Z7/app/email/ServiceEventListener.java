/*
 * Receives service event bundles for the email list and reacts only to connection state changes,
 * by re-registering the activity's account listener. The event-id is first mapped to a callback
 * type; codes with no known type are dropped after the bundle has been logged.
 */
package com.pelvitec.Z7.app.email;

import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Event listener from the service.
 */
class ServiceEventListener extends ConnectionListener {

    final EmailListActivity activity;

    public ServiceEventListener(EmailListActivity listActivity, Handler handler) {
        super(handler);
        activity = listActivity;
    }

    @Override
    public void onBundle(Bundle bundle) {
        Z7Logger.finest("EmailListActivity", "EmailListActivity listener. " + bundle);
        // A bundle without event-id yields 0, which goes through the same lookup as any other
        // code.
        int what = bundle.getInt("event-id");
        CallbackType callbackId = CallbackType.fromCode(what);
        if (callbackId == null) {
            return;
        }
        Z7Logger.finest("EmailListActivity", "handling " + callbackId);

        switch (callbackId) {
            case Z7_CALLBACK_CONNECT_STATE_CHANGED:
                activity.registerAccountListener();
                break;
            default:
                break;
        }
    }
}
