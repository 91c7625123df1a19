/*
 * Holds the values parsed from one ping response. Fields the response omits stay 0, and folders
 * holds folder ids, not Folder objects.
 */
package com.pelvitec.net.ping;

import java.util.ArrayList;

public class PingResult {

    private int status;
    /**
     * Ids as read by the parser; PingController maps them to subscribed folders.
     */
    private ArrayList folders;
    private int heartbeat;
    private int folderLimit;

    public void setStatus(int status) {
        this.status = status;
    }
    
    public int getStatus() {
        return status;
    }

    public void setFolders(ArrayList folders) {
        this.folders = folders;
    }

    public ArrayList getFolders() {
        return folders;
    }

    public void setHeartbeat(int heartbeat) {
        this.heartbeat = heartbeat;
    }

    public int getHeartbeat() {
        return heartbeat;
    }

    public void setFolderLimit(int folderLimit) {
        this.folderLimit = folderLimit;
    }

    public int getFolderLimit() {
        return folderLimit;
    }

    public String toString() {
        // Returns only the status, as shown in the callback's log line.
        return Integer.toString(status);
    }
    
}
