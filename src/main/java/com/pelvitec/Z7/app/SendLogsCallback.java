/*
 * Receives the prepared-logs result and forwards it to the SendLogs handler. A non-null name posts
 * message 3 carrying that name, so the logs get emailed. A null name posts message 2 with arg1 4,
 * so dialog 4 is shown instead.
 */
package com.pelvitec.Z7.app;

import com.pelvitec.Z7.account2.Callback;

class SendLogsCallback implements Callback {
    final SendLogsHandler handler;

    SendLogsCallback(SendLogsHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onResult(Object result) {
        onLogsPrepared((String) result);
    }

    public void onLogsPrepared(String name) {
        if (name != null) {
            handler.sendLogs.handler.obtainMessage(3, name).sendToTarget();
        } else {
            handler.sendLogs.handler.obtainMessage(2, 4, 0).sendToTarget();
        }
    }
}
