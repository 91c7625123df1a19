package com.pelvitec.contact;

import com.pelvitec.Z7.common.network.ConnectionType;

/**
 * Hears the client's connection state (ClientContext.notifyListeners).
 */
public interface SyncListener {
    void onStateChanged(boolean connected, ConnectionType connectionType);
}
