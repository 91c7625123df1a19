/*
 * Signals a connection-level failure. It mirrors the parent's three constructors so a code can be
 * paired with a message, a cause or both, and it only changes the toString label.
 */
package com.pelvitec.activesync.http;

import com.pelvitec.activesync.ActiveSyncException;

/**
 * Eas Connectivity Exception
 */
public class ConnectorException extends ActiveSyncException {

    public ConnectorException(int code, String msg) {
        super(code, msg);
    }

    public ConnectorException(int code, String msg, Throwable throwable) {
        super(code, msg, throwable);
    }

    public ConnectorException(int code, Throwable throwable) {
        super(code, throwable);
    }

    @Override
    public String getTypeName() {
        return "EasConnectorException";
    }
}
