package com.pelvitec.activesync;

/**
 * Keeps a sync status apart from the inherited code. Every instance passes the same fixed value,
 * 12, as that code.
 */
public class SyncException extends ActiveSyncException {

    private int status;

    public SyncException(int status, String msg) {
        super(12, msg);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String getTypeName() {
        return "EasSyncException";
    }
}
