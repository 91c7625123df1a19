package com.pelvitec.eas.protocol.ping;

import com.pelvitec.eas.protocol.entity.Folder;

import java.util.List;

/**
 * Pings and listens for responses from the server if there are changes on specified folders.
 * Ping controller allows adding and removing folders, starting and stopping all pings on all
 * folders.
 * <p>
 * Throttles subsequent requests on some errors intelligently in order to avoid repeated requests
 * with the same folders set and ping intervals when an error occurred
 */
public interface IPingController {

    /**
     * Start ping on all given folders asynchronously.
     * <p>
     * Executes the {link PingTask} on the {link EasSyncService} task queue
     *
     * Starts mRunning status
     */
    void start();

    /**
     * Stop/Cancel all active ping requests.
     *
     * Stops mRunning status
     */
    void stop();

    /**
     * Returns true if PING is started by client by
     * {@code start}
     */
    boolean isStarted();

    /**
     * Initiate immediate ping request to server
     */
    void scheduleSinglePingRequest();

    /**
     * Enables push/ping functionality
     */
    void enablePush();

    /**
     * Disables push/ping functionality
     */
    void disablePush();

    /**
     * Add the given folders to this ping controller.
     * PingTask will be re-executed automatically for each changing in
     * folders lists
     * <p>
     * NOTE: RECOMMENDED to invoke {@code halt} before adding and {code run} after
     */
    public void subscribe(Folder[] folders);

    /**
     * Add the given folder to this ping controller.
     */
    public void subscribe(Folder folder);

    /**
     * Remove the given folders from this ping controller
     * <p>
     * NOTE: RECOMMENDED to invoke halt before adding and run after
     */
    public void unsubscribe(Folder[] folders);

    /**
     * Remove the given list of folders from this ping controller
     * <p>
     * NOTE: RECOMMENDED to invoke halt before adding and run after
     */
    public void unsubscribe(List<Folder> folders);

    /**
     * Remove the given folder from this ping controller
     */
    public void unsubscribe(Folder folder);

    /**
     * Remove all subscribed folders from the ping controller
     */
    public void unsubscribeAll();

    /**
     * Returns all folders that are added to this ping controller
     */
    public Folder[] getSubscribedFolders();

    /**
     * Set ping listener. All ping events will be notified to callback
     */
    public void setPingListener(IPingListener pingListener);

    /**
     * Returns currently active ping listener
     */
    public IPingListener getPingListener();

    /**
     * Resets all ping timeouts
     */
    public void resetPingTimeout();

    /**
     * Re-schedules immediate restart of all subscribed ping folders
     */
    public void restart();

    /**
     * Re-schedules immediate restart of all subscribed ping folders
     * after exception in ping task.
     */
    public void restartFailedPing();
}
