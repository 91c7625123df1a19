/*
 * Extends DefaultHttpClient only to use custom connection-reuse and keep-alive strategies; the
 * connection manager and params come from the caller, so pooling and timeouts are set there.
 */
package com.pelvitec.eas.network.impl.android.apache;

import com.pelvitec.eas.http.EasConnectionReuseStrategy;
import com.pelvitec.eas.http.EasKeepAliveStrategy;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class EasHttpClient extends DefaultHttpClient {

    public EasHttpClient(ClientConnectionManager conman, HttpParams params) {
        super(conman, params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ConnectionReuseStrategy createConnectionReuseStrategy() {
        // DefaultHttpClient calls these factory methods when it builds its request machinery, so
        // both strategies apply to every request this client runs.
        return new EasConnectionReuseStrategy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ConnectionKeepAliveStrategy createConnectionKeepAliveStrategy() {
        return new EasKeepAliveStrategy();
    }

}
