/*
 * Supplies what SyncSessionImpl copies when it is built: the transport, HTTP client and device
 * info. The timestamp is read on each call.
 */
package com.pelvitec.activesync.http;

import com.pelvitec.eas.request.AbstractEasRequest;
import com.pelvitec.eas.http.RequestLifecycle;

/**
 * SyncContext
 *
 */
public interface SyncContext {

    RequestLifecycle getTransport();

    HttpClient2 getHttpClient();

    AbstractEasRequest getDeviceInfo();

    long getTimestamp();
}
