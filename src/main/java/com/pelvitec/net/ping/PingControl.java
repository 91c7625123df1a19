package com.pelvitec.net.ping;

import com.pelvitec.eas.model.Folder;

import java.util.List;

/**
 * Controls the long-running ping that watches subscribed folders for changes.
 */
public interface PingControl {

    void setListener(PingListener listener);

    void subscribe(List list);

    void subscribe(Folder[] folders);

    void unsubscribe(Folder[] folders);

    void subscribe(Folder folder);

    void unsubscribeAll();

    boolean isActive();

    void start();

    void stop();

    void restart();

    void enablePush();

    void disablePush();

    void reset();

    void requestImmediatePing();

    void restartFailedPing();

    Folder[] getSubscribedFolders();

    /**
     * Stops the running ping so that another request can go, and pings again.
     */
    default void interrupt() {
        restart();
    }

    /**
     * Called when the account's session is removed, after stop(): drops the subscriptions.
     */
    default void release() {
        unsubscribeAll();
    }
    
}
