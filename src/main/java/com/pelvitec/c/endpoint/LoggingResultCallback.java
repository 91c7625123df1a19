/*
 * Result callback that only logs the send status; the message id and error code are ignored.
 */
package com.pelvitec.c.endpoint;

import com.pelvitec.Z7.shared.Z7Logger;

class LoggingResultCallback implements ResultCallback {
    final EndpointState owner;

    LoggingResultCallback(EndpointState owner) {
        this.owner = owner;
    }



    @Override
    public void onResult(SendResult status, Object id, byte error) {
        Z7Logger.info("EndpointState", "On SendStatus result: " + status);
    }




}
