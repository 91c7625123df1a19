package com.pelvitec.activesync;

public class InvalidSyncKeyException extends ActiveSyncException {

    /**
     * Invalid Sync Key has been sent to server
     */
    public InvalidSyncKeyException(int httpCode) {
        // The code holds the HTTP status passed in, and the message never varies.
        super(httpCode, "Invalid sync key");
    }

    @Override
    public String getTypeName() {
        return "EasInvalidSyncKeyException";
    }
}
