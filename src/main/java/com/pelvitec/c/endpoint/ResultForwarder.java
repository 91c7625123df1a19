/*
 * Maps transport receipt events to ResultCallback outcomes; the endpoint argument is dropped in
 * every case.
 */
package com.pelvitec.c.endpoint;

import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;

/**
 * A receipt listener which forwards receipt callback methods to a provided callback
 */
public class ResultForwarder implements ResponseListener {

    private final ResultCallback callback;

    public ResultForwarder(final ResultCallback listener) {
        // The callback must be non-null, which wrapCallback guarantees.
        callback = listener;
    }

    @Override
    public void onResponseWithCode(final TransportAddress endpoint, final Object id, final byte code) {
        // A coded response counts as FAILED and passes its code through; the other two events
        // report code 0.
        callback.onResult(SendResult.FAILED, id, code);
    }

    @Override
    public void onResponse(final TransportAddress endpoint, final Object id) {
        callback.onResult(SendResult.SUCCESS, id, (byte) 0);
    }

    @Override
    public void onFailure(final TransportAddress endpoint, final Object id) {
        callback.onResult(SendResult.TIMEOUT, id, (byte) 0);
    }
}
