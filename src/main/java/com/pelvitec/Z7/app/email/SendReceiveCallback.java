package com.pelvitec.Z7.app.email;

import android.os.Message;

import com.pelvitec.Z7.account2.BaseLifecycleListener;

/** Invoked on each manual send/receive. */
class SendReceiveCallback extends BaseLifecycleListener {

    final EmailListActivity activity;

    SendReceiveCallback(EmailListActivity listActivity) {
        activity = listActivity;
    }

    @Override
    public void onStart() {
        // Mail checking stays off for 30 seconds, until message -1 reaches EmailListHandler and
        // sets checkEnabled back to true.
        activity.checkEnabled = false;
        // -2 shows the "send/receive started" toast, -1 re-enables mail checking after the delay
        activity.uiHandler.sendEmptyMessage(-2);
        activity.uiHandler.sendMessageDelayed(Message.obtain(activity.uiHandler, -1),
            30000L);
    }
}
