/*
 * Logs the outcome of a send for the task token passed as the call context: failures and timeouts
 * at warning level, anything else as success at fine level. The reason byte is not used.
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.c.endpoint.ResultCallback;
import com.pelvitec.c.endpoint.SendResult;

class SendResultListener implements ResultCallback {

    final InstantMessagingService service;

    SendResultListener(InstantMessagingService service) {
        this.service = service;
    }

    @Override
    public void onResult(SendResult result, Object callContext, byte reason) {
        switch (result) {
        case FAILED:
            Z7Logger.warning("Z7ClientInstantMessagingService", "Send failed for task token" + callContext);
            break;
        case TIMEOUT:
            Z7Logger.warning("Z7ClientInstantMessagingService", "Send timed out for task token " + callContext);
            break;
        // Catches every SendResult value other than FAILED and TIMEOUT, so any such outcome is
        // logged as a success.
        default:
            Z7Logger.fine("Z7ClientInstantMessagingService", "Send succeeded for task token " + callContext);
            break;
        }
    }

}
