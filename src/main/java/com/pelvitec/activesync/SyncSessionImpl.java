/*
 * Ties one account's transport, HTTP client and device info, all taken from a SyncContext, to two
 * task schedulers and a ping control. Each submitted task is tagged with this session.
 * Email-sending tasks go to the priority scheduler; every other task goes to the request
 * scheduler, and a task there that is not a ping restarts the ping control. reset shuts both
 * schedulers and the HTTP client, and setState swaps the ping control.
 */
package com.pelvitec.activesync;

import com.pelvitec.eas.request.AbstractEasRequest;
import com.pelvitec.net.ping.PingControl;
import com.pelvitec.net.ping.PingController;
import com.pelvitec.activesync.http.HttpClient2;
import com.pelvitec.activesync.http.SyncContext;
import com.pelvitec.eas.http.RequestLifecycle;
import com.pelvitec.activesync.logging.Logger2;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.calendar.sync.SyncSettings;
import com.pelvitec.g.task.EasTask;
import com.pelvitec.g.task.PingTask;
import com.pelvitec.g.task.SendEmailTask;
import com.pelvitec.g.task.TaskScheduler;

/**
 * SyncSessionImpl
 *
 */
public class SyncSessionImpl implements SyncSession {

    private Logger2 logger = LoggerRegistry.getDefaultLogger();
    private SyncContext context;
    private RequestLifecycle transport;
    private HttpClient2 httpClient;
    private AbstractEasRequest deviceInfo;
    private TaskScheduler requestQueue;
    private TaskScheduler priorityQueue;
    private PingControl state;
    private SyncSettings settings;

    public SyncSessionImpl(SyncContext context) {
        this.context = context;
        this.transport = context.getTransport();
        this.httpClient = context.getHttpClient();
        this.deviceInfo = context.getDeviceInfo();
        // Settings are built from the device info, so deviceInfo must be assigned first.
        this.settings = new SyncSettings(deviceInfo);
        this.requestQueue = new TaskScheduler();
        this.priorityQueue = new TaskScheduler();
        // The controller receives this session while the constructor is still running, so it is
        // created last, after every other field is set.
        this.state = new PingController(this, transport);
    }

    public void submit(EasTask task) {
        submitDelayed(task, 0L);
    }

    public void submitDelayed(EasTask task, long delayMillis) {
        // Associate session with task
        task.setService(this);

        // Email sends go to their own scheduler and never restart the ping control.
        if (task instanceof SendEmailTask) {
            priorityQueue.schedule(task, delayMillis);
        } else {
            requestQueue.schedule(task, delayMillis);

            //Ping tasks are only scheduled, they do not restart the ping controller
            if (!(task instanceof PingTask))
                state.restart();
        }
    }

    public HttpClient2 getHttpClient() {
        return httpClient;
    }

    public AbstractEasRequest getDeviceInfo() {
        return deviceInfo;
    }

    public PingControl getState() {
        return state;
    }

    public void setState(PingControl state) {
        // Only an active control is stopped and its replacement started. If the current control is
        // idle, the new one is left unstarted.
        boolean started = this.state.isActive();

        if (started) {
            this.state.stop();
        }

        this.state = state;

        if (started) {
            this.state.start();
        }
    }

    public void reset() {
        //Close all queues
        requestQueue.shutdown();
        priorityQueue.shutdown();

        //Close http connectivity
        httpClient.close();
    }

    public Logger2 getLogger() {
        return logger;
    }

    public void sync() {
        state.restartFailedPing();
    }

    public long getTimestamp() {
        return context.getTimestamp();
    }

    public SyncSettings getSettings() {
        return settings;
    }
}
