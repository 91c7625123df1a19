/*
 * Receives ping outcomes: changed and removed folders, the next ping's timeout in milliseconds,
 * errors, and the end of each ping.
 */
package com.pelvitec.net.ping;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.model.Folder;

public interface PingListener {
    
    void onFoldersUpdated(Folder[] folders);
    
    void onFoldersRemoved(Folder[] folders);
    
    void onNextPing(long deadline);
    
    void onPingError(ActiveSyncException e);
    
    void onPingFinished();
    
}
