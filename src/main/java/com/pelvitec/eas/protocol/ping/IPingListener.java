package com.pelvitec.eas.protocol.ping;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.Folder;

/**
 * Callback used to notify about ping response events
 */
public interface IPingListener {
    /**
     * Indicates that ping tasked has finished response or cancelled.
     */
    public void pingFinishedOrHalted();

    /**
     * Indicates that server sent hierarchy changing. All folders hierarchy
     * synchronization required
     *
     * @param folders list of folders that need sync
     */
    public void syncWithFolderHierarchy(Folder[] folders);

    /**
     * Indicates that folders list of content changed.
     * All specified folders must be synchronized
     *
     * @param folders list of folders that need sync
     */
    public void sync(Folder[] folders);

    /**
     * Indicates that ping task has failed with exception.
     *
     * @param ex fail exception
     */
    public void pingFailed(EasException ex);

    /**
     * Indicates that ping task has started.
     *
     * @param watchdogTimeout a timeout for watchdog, in millis
     */
    public void pingStarted(long watchdogTimeout);
}
