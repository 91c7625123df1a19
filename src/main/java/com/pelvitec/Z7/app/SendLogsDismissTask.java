/*
 * Runnable that abandons a send-logs run. It flags the activity as cancelled so SendLogsHandler
 * ignores later messages, and swaps dialog 23 for dialog 3 unless the activity is finishing.
 * Finally it clears the stored timeout runnable.
 */
package com.pelvitec.Z7.app;

import com.pelvitec.Z7.shared.Z7Logger;

class SendLogsDismissTask implements Runnable {
    final SendLogs logs;

    SendLogsDismissTask(SendLogs logs) {
        this.logs = logs;
    }

    @Override
    public void run() {
        logs.cancelled = true;
        try {
            if (!logs.isFinishing()) {
                logs.dismissDialog(23);
                logs.showDialog(3);
            }
        } catch (IllegalArgumentException ex) {
            Z7Logger.info("SendLogs", "DIALOG_PROGRESS has been dismissed before.");
        }
        logs.timeoutRunnable = null;
    }
}
