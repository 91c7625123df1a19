/*
 * Task listener that, when the chained settings task ends, starts a user-initiated folder sync for
 * the stored request; begin does nothing.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.service.eas.task.TaskListener;

class EasSyncListener implements TaskListener {

    final EasEventHandler handler;
    final EasSyncRequest request;

    EasSyncListener(EasEventHandler handler, EasSyncRequest request) {
        this.handler = handler;
        this.request = request;
    }

    @Override
    public void end() {
        this.handler.scheduleSyncWithListener(true, this.request);
    }

    @Override
    public void begin() {
    }
}
