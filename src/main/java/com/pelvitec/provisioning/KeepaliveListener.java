/*
 * Callback that ActivityTransport invokes after handling each keepalive response.
 */
package com.pelvitec.provisioning;

public interface KeepaliveListener
{
    void onKeepalive();
}
