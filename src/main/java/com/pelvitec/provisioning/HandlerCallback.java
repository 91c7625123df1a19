/*
 * Turns transport send outcomes into calls on ProvisioningHandler.dispatchCallback. Each instance
 * carries the callback id it was built with. A negative acknowledgement or a send timeout becomes
 * a Failure, which is passed on with that id. dispatchCallback then uses the id to pick the
 * abstract hook to call.
 */
package com.pelvitec.provisioning;

import com.pelvitec.token.Result;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;

public class HandlerCallback implements ResponseListener
{
    private ProvisioningHandler handler;
    private short callbackId;

    HandlerCallback(ProvisioningHandler handler, short callbackId)
    {
        super();
        this.handler = handler;
        this.callbackId = callbackId;
    }

    @Override
    public void onResponse(TransportAddress device, Object context)
    {
        if (callbackId == 15)
        {
            handler.dispatchCallback(context, device, null, callbackId);
        }
    }

    @Override
    public void onResponseWithCode(TransportAddress device, Object context, byte nackcode)
    {
        // The NACK byte survives only as text inside the failure message, so hooks receiving this
        // Failure cannot read it as a number.
        handler.dispatchCallback(context, device,
                new Failure(ErrorCode.NACK_RECEIVED, Result.NACKED, "nack reason code: " + nackcode), callbackId);
    }

    @Override
    public void onFailure(TransportAddress device, Object context)
    {
        handler.dispatchCallback(context, device,
                new Failure(ErrorCode.SEND_TIMEOUT, "send timed out"), callbackId);
    }
}
