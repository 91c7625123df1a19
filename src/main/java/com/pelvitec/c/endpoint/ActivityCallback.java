/*
 * Connection listener that also hears when a connection receives data.
 */
package com.pelvitec.c.endpoint;

import com.pelvitec.connection.ConnectionListener;

public interface ActivityCallback extends ConnectionListener {
    void onDataReceived();
}
