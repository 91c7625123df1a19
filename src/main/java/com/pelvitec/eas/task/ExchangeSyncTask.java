/*
 * Runs one Exchange ActiveSync sync for the request it holds, choosing the sync kind by whether
 * that request carries a folder. A null folder sends the request through a folder sync target. A
 * set folder first takes that folder's stored sync key from the request's content handler and then
 * goes through a content sync target. Each target receives this task instance, which also carries
 * two packet-settings flags and an optional attachment path calculator for callers to read and
 * set.
 */
package com.pelvitec.eas.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.EasSyncRequest;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.sync.ContentSyncTarget;
import com.pelvitec.eas.protocol.sync.FolderSyncTarget;
import com.pelvitec.eas.protocol.sync.IMimeAttachmentPathCalculator;

public class ExchangeSyncTask extends EASTask {

    private static final String TAG = "SYNC_TASK";

    public enum SyncTarget {
        Folders, Contacts, Calendar, Email,
    }

    private EasSyncRequest mRequest;
    /**
     * Both flags start false and change only through their setters; execute never resets them, so
     * a reused task keeps whatever values were last set.
     */
    private boolean mSyncFirstPacketSettingsSent = false, mSyncOrdinaryPacketSettingsSent = false;
    /**
     * Stays null unless setAttachmentPathCalculator is called, and the getter then returns null.
     */
    private IMimeAttachmentPathCalculator mAttachmentPathCalculator;

    public ExchangeSyncTask() {
        mRequest = new EasSyncRequest();
    }

    public ExchangeSyncTask(EasSyncRequest request) {
        // The reference is stored as given, so execute writes the sync key into the caller's own
        // request object.
        mRequest = request;
    }

    public ExchangeSyncTask(Folder folder) {
        mRequest = new EasSyncRequest();
        // With the folder set here, execute takes the content sync branch.
        mRequest.setSyncFolder(folder);
    }

    // ------------------------------------------------------------------------------------------------
    // EASTask overrides
    // ------------------------------------------------------------------------------------------------

    @Override
    public EasSyncResponse execute() throws EasException {
        log().d(TAG, "***** EXECUTING SYNC");
        EasSyncResponse response;

        Folder folder = mRequest.getSyncFolder();

        // A task built with the no-argument constructor has no folder, so it always lands in this
        // folder sync branch.
        if (folder == null) {
            log().d(TAG, "***** FOLDER: NULL");
            response = new FolderSyncTarget(this).performSync(mRequest);
        } else {
            log().d(TAG, "***** FOLDER: " + folder.getDisplayName() + " (" + folder.getServerId() + ")");

            // The key is looked up again on every execute and overwrites any key already on the
            // request; the request must therefore have a content handler whenever a folder is set.
            mRequest.setSyncKey(mRequest.getContentHandler().getSyncKey(folder));
            response = new ContentSyncTarget(this).performSync(mRequest);
        }


        return response;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    public void setSyncFirstPacketSettingsSent(boolean syncFirstPacketSettingsSent) {
        this.mSyncFirstPacketSettingsSent = syncFirstPacketSettingsSent;
    }

    public boolean isSyncFirstPacketSettingsSent() {
        return mSyncFirstPacketSettingsSent;
    }

    public void setSyncOrdinaryPacketSettingsSent(boolean syncOrdinaryPacketSettingsSent) {
        this.mSyncOrdinaryPacketSettingsSent = syncOrdinaryPacketSettingsSent;
    }

    public boolean isSyncOrdinaryPacketSettingsSent() {
        return mSyncOrdinaryPacketSettingsSent;
    }

    public void setAttachmentPathCalculator(IMimeAttachmentPathCalculator attachmentPathCalculator) {
        this.mAttachmentPathCalculator = attachmentPathCalculator;
    }

    public IMimeAttachmentPathCalculator getAttachmentPathCalculator() {
        return mAttachmentPathCalculator;
    }
}
