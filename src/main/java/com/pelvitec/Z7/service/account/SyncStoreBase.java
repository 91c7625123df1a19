package com.pelvitec.Z7.service.account;

import com.pelvitec.contact.ClientContext;

/**
 * Base class for the sync data stores.
 */
public class SyncStoreBase {

    protected SyncStoreBase(ClientContext syncSession, Z7Account folder, short contentType) {
        this.syncSession = syncSession;
        this.contentType = contentType;
        this.folder = folder;
    }

    public Z7Account getFolder() {
        return folder;
    }

    /**
     * Starts the store: runs its initialization (stop() below, which the stores override to load
     * their account and folders, and which sets stopRequested as the started flag), then the
     * store's own start work where it overrides this.
     */
    protected void start() {
        stop();
    }

    /**
     * Requests that this store stop synchronizing.
     */
    protected void stop() {
        // Only sets the flag. The volatile field lets a sync thread see the request.
        stopRequested = true;
    }

    /**
     * Give the datastore a chance to perform its initialization
     */
    protected void onInitialize() {
    }

    /**
     * Whether or not synchronization can take place.
     */
    protected boolean isSyncable() {
        // Base stores never sync. SyncDataStore overrides this to return true.
        return false;
    }

    public final ClientContext syncSession;
    public final Z7Account folder;
    protected final short contentType;
    protected volatile boolean stopRequested;
}
