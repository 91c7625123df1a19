package com.pelvitec.eas.protocol.ping;

import java.util.ArrayList;

/**
 * Represents the result of a ping request - the status along with additional data to detect necessary folders, maxfolders or heartbeat
 * <p>
 * For <i>folder has changed</i> result,<br>
 * for each folder in {@code getSyncList} need to {@code sync} with server.
 */
public class PingResult {
    /**
     * Matched against the PING_STATUS_* codes in PingController; any other value makes it just
     * ping again.
     */
    private int mSyncStatus;
    /**
     * Server ids of folders. PingController reads it without a null check for statuses 2, 4 and 7.
     */
    private ArrayList<String> mSyncList;
    /**
     * In seconds; read only for the heartbeat-out-of-range status.
     */
    private int mHeartbeatInterval;
    private int mMaxFolders;
    
    public void setSyncStatus(int syncStatus) {
        this.mSyncStatus = syncStatus;
    }
    
    public int getSyncStatus() {
        return mSyncStatus;
    }
    
    public void setSyncList(ArrayList<String> syncList) {
        this.mSyncList = syncList;
    }
    
    public ArrayList<String> getSyncList() {
        return mSyncList;
    }
    
    public void setHeartbeatInterval(int heartbeat) {
        this.mHeartbeatInterval = heartbeat;
    }
    
    public int getHeartbeatInterval() {
        return mHeartbeatInterval;
    }
    
    public void setMaxFolders(int maxFolders) {
        this.mMaxFolders = maxFolders;
    }
    
    public int getMaxFolders() {
        return mMaxFolders;
    }

    @Override
    public String toString() {
        // Shows only the status.
        return Integer.toString(mSyncStatus);
    }
}
