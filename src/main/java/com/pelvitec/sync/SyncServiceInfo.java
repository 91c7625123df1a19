/*
 * Base for per-service sync information. It holds the sender, folder, data type byte, handler,
 * listener, command context and store given at construction, and supplies defaults that subclasses
 * may override. The scheduling methods return SUCCESS without doing anything, isReady is always
 * true, and createTask is the one method each subclass must supply.
 */
package com.pelvitec.sync;

import com.pelvitec.token.Result;
import com.pelvitec.provisioning.PacketSender;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;

/**
 * Abstract class that represents service specific information for data
 * synchronization.
 */
public abstract class SyncServiceInfo {

    protected PacketSender account;
    protected TransportAddress folder;
    protected byte dataType;
    protected SyncStore callback;
    protected DataTypeHandler handler;
    protected SyncCommands context;
    protected ResponseListener settings;

    public SyncServiceInfo(PacketSender account, TransportAddress folder, byte dataType,
            DataTypeHandler handler, ResponseListener settings, SyncCommands context, SyncStore callback) {
        this.account = account;
        this.folder = folder;
        this.dataType = dataType;
        this.handler = handler;
        this.settings = settings;
        this.context = context;
        this.callback = callback;
    }

    public PacketSender getAccount() {
        return account;
    }

    public TransportAddress getFolder() {
        return folder;
    }

    public void setFolder(TransportAddress folder) {
        this.folder = folder;
    }

    public byte getDataType() {
        return dataType;
    }

    public ResponseListener getSettings() {
        return settings;
    }

    public int getPriority() {
        // Priority 0 for any service that does not override it.
        return 0;
    }

    public Result scheduleSend(boolean bForce) {
        return Result.SUCCESS;
    }

    public Result scheduleResend(Result rc) {
        return Result.SUCCESS;
    }

    /**
     *
     * @return true if this service is ready to send or receive data otherwise
     *         false.
     */
    public boolean isReady() {
        return true;
    }

    /**
     * @param limit
     * @return the limit passed in when the service is ready, otherwise 1
     */
    public int getLimitedCount(int limit) {
        // With the default isReady this returns limit unchanged; a subclass that reports not ready
        // caps it, so limit 50 becomes 1.
        return this.isReady() ? limit : 1;
    }

    public boolean shouldProcess(SyncPackage sync, boolean mute) {
        // The result is mute itself; the package is not read.
        return mute;
    }

    public SyncCommands getContext() {
        return context;
    }

    public SyncStore getCallback() {
        return callback;
    }

    public DataTypeHandler getHandler() {
        return handler;
    }

    public int getMaxRetries() {
        // A fixed retry limit of 10 unless a subclass overrides it.
        return 10;
    }

    public abstract SyncMap createTask();
}
