package com.pelvitec.c.endpoint;

/**
 * A callback for receiving request status messages such as receipt notifications or failures.
 */
public interface ResultCallback {
    /**
     * id is the request id. error carries the response code for FAILED and 0 on every other path
     * here.
     */
    void onResult(SendResult status, Object id, byte error);
}
