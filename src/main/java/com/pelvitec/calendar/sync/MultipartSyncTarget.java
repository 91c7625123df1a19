package com.pelvitec.calendar.sync;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.model.CollectionContext;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.g.task.SyncTask;

/**
 * Sync target that asks the server for whole MIME bodies (multipart messages) with the given
 * request options instead of the folder's stored ones.
 */
public class MultipartSyncTarget extends SyncTarget {

    private final SyncProperties request;

    public MultipartSyncTarget(SyncTask account, SyncProperties request) {
        super(account);
        this.request = request;
    }

    @Override
    public SyncResponse sync(CollectionContext context) throws ActiveSyncException {
        return syncWithRequest(context, request.copy().setContentType(BodyType.MIME));
    }
}
