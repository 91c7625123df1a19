package com.pelvitec.g.session.callback;

import com.pelvitec.eas.model.ResultStatus;

/**
 * Generic callback interface for notifying about sync events.
 */
public interface SyncCallback {
    /**
     * Passes the sync status together with a count of created objects.
     */
    void onSyncProgress(ResultStatus status, int objectCreated);
}
