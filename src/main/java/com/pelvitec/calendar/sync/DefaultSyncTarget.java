/*
 * Sends a folder's sync either through the plain SyncTarget loop or through MultipartSyncTarget,
 * and applies each parsed response to the account's folder source. SyncTarget calls onResponse
 * after every round. Returning true makes that loop start a fresh response for the next page, or
 * finish on the last one.
 */
package com.pelvitec.calendar.sync;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.model.CollectionContext;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.FolderSyncSource;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.g.task.SyncTask;

public class DefaultSyncTarget extends SyncTarget {

    public DefaultSyncTarget(SyncTask account) {
        super(account);
    }

    public SyncResponse sendSyncRequest(CollectionContext context) throws ActiveSyncException {

        SyncProperties request = context.getStore();

        account.getLogger().debug("CONTENT_SYNC_TARGET", "sending sync request " + request);

        SyncResponse response;

        Folder folder = context.getOptions();

        // Multipart is used only when all four hold: not legacy mode, an other folder, a
        // truncation size above zero, and multipart sync enabled. For example, a truncation size
        // of 0 alone forces the plain path.
        if (isLegacyMode() || !folder.isOtherFolder() || request.getTruncationSize() <= 0
                || !account.getService().getSettings().isMultipartSyncEnabled()) {

            response = sync(context);

        } else {

            // Fetch through MultipartSyncTarget
            MultipartSyncTarget multiPartTarget = new MultipartSyncTarget(account, request);

            response = multiPartTarget.sync(context);
        }

        return response;
    }

    @Override
    protected boolean onResponse(CollectionContext context, SyncResponse result) {

        boolean notified = false;

        FolderSyncSource accountSource = context.getAccount();

        // Without an account source nothing is applied, and returning false lets SyncTarget keep
        // collecting rounds in one response.
        if (accountSource != null) {

            accountSource.applyChange(context.getOptions(), result);

            notified = true;
        }

        return notified;
    }
}
