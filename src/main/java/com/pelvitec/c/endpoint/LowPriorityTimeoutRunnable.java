/*
 * Timer action for the low-priority monitor: when the countdown expires, it flushes every
 * registered endpoint's queued messages.
 */
package com.pelvitec.c.endpoint;

class LowPriorityTimeoutRunnable implements Runnable {
    final LowPriorityInactivityMonitor monitor;

    LowPriorityTimeoutRunnable(LowPriorityInactivityMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        monitor.notifyStates();
    }
}
