/*
 * Callback told whether a connection exists and of which type.
 */
package com.pelvitec.contact;

import com.pelvitec.Z7.common.network.ConnectionType;

public interface ConnectionListener
{
    public abstract void onConnectionChanged(boolean connected, ConnectionType type);
}
