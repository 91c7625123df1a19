package com.pelvitec.activesync;

import com.pelvitec.eas.request.AbstractEasRequest;
import com.pelvitec.net.ping.PingControl;
import com.pelvitec.activesync.http.HttpClient2;
import com.pelvitec.activesync.logging.Logger2;
import com.pelvitec.calendar.sync.SyncSettings;
import com.pelvitec.g.task.EasTask;

/**
 * Sync Session
 *
 */
public interface SyncSession {

    /**
     * Submits task for execution
     *
     * @param task request
     */
    void submit(EasTask task);

    /**
     * Submits task for execution with specified delay
     *
     * @param task request
     * @param delay delay
     */
    void submitDelayed(EasTask task, long delay);

    /**
     * Gets http client
     *
     * @return http client
     */
    HttpClient2 getHttpClient();

    /**
     * Gets device info
     *
     * @return device info
     */
    AbstractEasRequest getDeviceInfo();

    /**
     * Gets state
     *
     * @return state
     */
    PingControl getState();

    /**
     * Sets state
     *
     * @param state state
     */
    void setState(PingControl state);

    /**
     * Resets session
     */
    void reset();

    /**
     * Gets logger
     */
    Logger2 getLogger();

    /**
     * Initiates sync
     */
    void sync();

    /**
     * Gets timestamp
     *
     * @return timestamp
     */
    long getTimestamp();

    /**
     * Gets sync settings
     *
     * @return settings
     */
    SyncSettings getSettings();
}
