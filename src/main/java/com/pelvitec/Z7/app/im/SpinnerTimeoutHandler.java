package com.pelvitec.Z7.app.im;

import android.os.Handler;
import android.os.Message;

/**
 * Stops a spinner that has been turning for too long (message 1, sent 90 s after it started).
 */
class SpinnerTimeoutHandler extends Handler {
    final SpinnerController owner;

    SpinnerTimeoutHandler(SpinnerController owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            owner.stopSpinning();
        }
    }
}
