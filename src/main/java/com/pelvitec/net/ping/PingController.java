/*
 * Runs the push loop. At most one PingTask is tracked at a time, submitted through the session,
 * and PingTaskCallback calls back into pingAfter, growHeartbeat and onConnectionError to chain the
 * next ping and tune the heartbeat. A ping runs only while start has been called, push is enabled
 * and at least one folder is subscribed. Stop, disablePush and folder changes cancel the tracked
 * task. The heartbeat, in seconds, grows after successful pings and shrinks using the history of
 * how long dropped pings lasted.
 */
package com.pelvitec.net.ping;

import com.pelvitec.activesync.SyncSession;
import com.pelvitec.eas.http.RequestLifecycle;
import com.pelvitec.activesync.logging.Logger2;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.g.task.PingTask;
import com.pelvitec.g.task.TaskListener;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class PingController extends BasePingController {

    Logger2 log;

    RequestLifecycle pushHandler;
    PingListener listener;
    
    final static long ONE_SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1);
    final static long ONE_MINUTE_MILLIS = TimeUnit.SECONDS.toMillis(60);
    
    /**
     * Heartbeat in seconds for the next ping; onStart turns it into milliseconds for the timeout.
     */
    int heartbeat;
    /**
     * Heartbeat carried by the last task built; -1 forces the next task to send it.
     */
    int sentHeartbeat;

    /**
     * Bounds for adaptation, in seconds; a status 5 response can overwrite either one.
     */
    int minHeartbeat = 60;
    int maxHeartbeat = 3540; // 59 minutes

    private int heartbeatIncrement;

    /**
     * Highest heartbeat reached by growHeartbeat; -1 until the first growth.
     */
    private int highWaterMark;
    /**
     * Longest recent drop time, taken from a full history; -1 until then, and while it is -1
     * growth keeps using the last increment.
     */
    private int dropWaterMark;

    /**
     * Seconds that each dropped ping lasted, newest first: three slots during startup, two
     * afterwards.
     */
    WaterMarkHistory waterMarks = new WaterMarkHistory(this, 3);

    private int adjustmentCount;

    private boolean adjusting;

    /**
     * Folder cap per ping; a status 6 response sets it.
     */
    int maxFolders = Integer.MAX_VALUE; // maximum number of watched folders

    private TaskListener pingCallback = new PingTaskCallback(this);
    
    private boolean started;
    private boolean running;
    /**
     * When true, the next task carries the full folder list.
     */
    boolean sendFolders;
    /**
     * Marks a one-off ping from requestImmediatePing; such a ping uses a 120-second heartbeat and
     * does not tune the heartbeat.
     */
    boolean scheduledOnce;
    private boolean pushEnabled;

    // number of consecutive HTTP 400 responses
    int consecutiveBadRequests = 0;
    
    /**
     * Time the current task started, set by PingTaskCallback.onStart; -1 before any ping.
     */
    long lastPingTime = -1;

    private PingTask pingTask;

    public PingController(SyncSession client, RequestLifecycle pushHandler) {
        super(client);
        log = client.getLogger();
        this.pushHandler = pushHandler;
        // log must be set before this call, because reset logs.
        reset();
    }

    public synchronized void reset() {
        // reset heartbeat and keep-alive interval 
        // (i.e. high-water mark, drop-water mark)
        log.debug("PingController", "reset ping timeout");

        heartbeat = 900; // initial configuration...to be changed later on
        heartbeatIncrement = 900;
        sentHeartbeat = -1;
        highWaterMark = -1;
        dropWaterMark = -1;
        waterMarks.reset();

        adjustmentCount = 0;
        adjusting = true;
    }

    public void setListener(PingListener listener) {
        this.listener = listener;
    }
    
    public boolean isActive() {
        return started;
    }
    
    public synchronized void start() {
        if (started) {
            log.debug("PingController", "STARTING PING... Ping already started. Ignored...");
            return;
        }
        log.debug("PingController", "STARTING PING...");
        started = true;
        startPingIfNeeded();
    }

    public synchronized void stop() {
        if (!started) {
            log.debug("PingController", "STOPPING PING... Ping already stopped. Ignored...");
            return;
        }
        log.debug("PingController", "STOPPING PING...");
        started = false;
        stopPing();
    }

    public synchronized void enablePush() {
        if (pushEnabled) {
            log.debug("PingController", "ENABLE PUSH... already enabled. Ignored...");
            return;
        }
        // The flag is set even when the controller is not started, so a later start pings at once.
        pushEnabled = true;
        if (!started) {
            log.debug("PingController", "ENABLE PUSH... ping not started. Ignored...");
            return;
        }
        pushHandler.beforeRequest();
        log.debug("PingController", "ENABLE PUSH...");
        startPingIfNeeded();
    }

    public synchronized void disablePush() {
        if (!pushEnabled) {
            log.debug("PingController", "DISABLE PUSH... already disabled. Ignored...");
            return;
        }
        log.debug("PingController", "DISABLE PUSH...");
        pushEnabled = false;
        stopPing();
        pushHandler.afterRequest();
    }
    
    public synchronized void subscribe(Folder[] folders) {
        // As unsubscribe: the ping that carries the old folder list ends, and the restart sends
        // the new list.
        stopPing();
        super.subscribe(folders);
        sendFolders = true;
        startPingIfNeeded();
    }

    public synchronized void unsubscribe(Folder[] folders) {
        stopPing();
        super.unsubscribe(folders);
        sendFolders = true;
        startPingIfNeeded();
    }

    public synchronized void unsubscribeAll() {
        stopPing();
        super.unsubscribeAll();
    }

    /**
     * The checks run in this order: already running, push disabled, then not started or no
     * folders. A fresh run resets sentHeartbeat and sendFolders, so the first ping carries both
     * the heartbeat and the folders.
     */
    private void startPingIfNeeded() {
        
        log.verbose("PingController", "run");

        if (running) {
            log.verbose("PingController", "run: already running");
            return;
        }

        if (!pushEnabled) {
            log.verbose("PingController", "run: push disabled");
            pushHandler.afterRequest();
            return;
        }

        if (!started || getSubscriptions().size() == 0) {
            return;
        }

        running = true;
        sentHeartbeat = -1;
        sendFolders = true;
        pingImmediately();
    }

    private void stopPing() {
        log.verbose("PingController", "halt");

        if (!running) {
            log.verbose("PingController", "halt: not running");
            return;
        }

        running = false;

        if (pingTask != null) {
            log.verbose("PingController", "halt: canceling pingTask " + pingTask);
            pingTask.cancel();
            pingTask = null;
        } else {
            log.debug("PingController", "mPingTask is NULL. nothing to halt");
        }
        log.verbose("PingController", "halt finished");
        // The listener must be set by now, because it is called without a null check.
        listener.onPingFinished();
    }

    public synchronized void restart() {
        if (!running) {
            log.verbose("PingController", "restart: not running");
            return;
        }
        log.debug("PingController", "restarting ping");
        stopPing();
        startPingIfNeeded();
    }

    public synchronized void restartFailedPing() {
        if (!running) {
            log.verbose("PingController", "restartFailedPing: not running");
            return;
        }
        log.debug("PingController", "restarting failed ping");
        stopPing();
        // Shrinks with an extra 90 seconds taken off once the drop history is full; for example, a
        // top drop of 500 gives 500 - 30 - 90 = 380.
        shrinkHeartbeat(90);
        startPingIfNeeded();
    }

    private synchronized PingTask createPingTask() {
        log.debug("PingController", "PING HEARTBEAT");

        // Copied so that a full-ping requirement forces folders for this task only, without
        // setting the field.
        boolean sendFolders = this.sendFolders;
        // A one-off ping uses 120 seconds instead of the tuned heartbeat.
        int heartbeat = this.scheduledOnce ? 120 : PingController.this.heartbeat;
        // The heartbeat is sent only when it differs from the last one sent; for example, 900
        // followed by 900 sends none.
        boolean sendHeartbeat = (sentHeartbeat != heartbeat);

        if (client.getDeviceInfo().isFullPingRequired()) {
            sendFolders = true;
            sendHeartbeat = true;
        }

        PingTask pingTask;
        if (sendFolders) {
            Folder[] folders = getSubscribedFolders();
            // Keeps only the first maxFolders folders in map iteration order; a limit of 0 sends
            // an empty list.
            if (maxFolders >= 0 && folders.length > maxFolders) {
                Folder[] limited = new Folder[maxFolders];
                System.arraycopy(folders, 0, limited, 0, maxFolders);
                folders = limited;
            }
            log.verbose("PingController", "createPingTask: folders=" + folders + "; heartbeat=" + heartbeat + "; sendHB=" + sendHeartbeat);
            pingTask = new PingTask(folders, heartbeat, sendHeartbeat, pushHandler);
        } else {
            log.verbose("PingController", "createPingTask: heartbeat=" + heartbeat + "; sendHB=" + sendHeartbeat);
            pingTask = new PingTask(heartbeat, sendHeartbeat, pushHandler);
        }

        sentHeartbeat = heartbeat;
        pingTask.setListener(pingCallback);
        return pingTask;
    }

    private void executePingTask(long delayMillis) {
        pingTask = createPingTask();
        // Cleared after each task, so later pings omit the folder list until a subscription
        // change, an error path or a fresh run sets it again.
        sendFolders = false;
        log.verbose("PingController", "ping: executing pingTask " + pingTask);
        client.submitDelayed(pingTask, delayMillis);
    }

    private void pingImmediately() {
        executePingTask(0);
    }

    /**
     * Does nothing once stopped. If a one-off ping was flagged, this call consumes the flag and
     * schedules nothing.
     */
    synchronized void pingAfter(long delayMillis) {
        if (!running) return;
        if (scheduledOnce) {
            scheduledOnce = false;
            return;
        }
        executePingTask(delayMillis);
    }

    final synchronized void pingNow() {
        pingAfter(0);
    }

    /**
     * Ids that are no longer subscribed map to null entries.
     */
    synchronized Folder[] toFolderArray(ArrayList folders) {
        Folder[] foldersArr = new Folder[folders.size()];
        for (int i = 0; i < foldersArr.length; i++)
          foldersArr[i] = (Folder)getSubscriptions().get(folders.get(i));
        return foldersArr;
    }
    
    final synchronized void onConnectionError() {
        // the connection was dropped before the heartbeat ran out
        shrinkHeartbeat(0);
    }

    /**
     * Worked example with adjustment 0: drops after 500, 480 and 520 seconds fill the history, so
     * dropWaterMark becomes 520 and the heartbeat becomes 490, floored at minHeartbeat. Each delta
     * is capped at the heartbeat, so a drop after 1000 seconds with heartbeat 900 records 900. A
     * successful ping clears the history, so only consecutive drops fill it. Nothing changes when
     * the heartbeat is already at the minimum.
     */
    private synchronized void shrinkHeartbeat(int adjustment) {
        logHeartbeat("decreaseHeartbeat(old): ");

        if (heartbeat > minHeartbeat) {
            int delta = (int)((client.getTimestamp() - lastPingTime) / ONE_SECOND_MILLIS);
            if (delta > heartbeat) {
                delta = heartbeat;
            }
            waterMarks.push(delta);
            log.debug("PingController", "mPrevPingDropWaterMarks=" + waterMarks.toString());

            if (waterMarks.isFull()) {
                dropWaterMark = waterMarks.getMax();
                heartbeat = dropWaterMark - 30 - adjustment;
                if (heartbeat < minHeartbeat) {
                    heartbeat = minHeartbeat;
                }
            }
        }
        trackStartup();
        logHeartbeat("decreaseHeartbeat(new): ");
    }

    /**
     * Until a drop mark exists, each call adds the last increment, which starts at 900: 900, 1800,
     * 2700, then capped at 3540. After that, the step is half the gap below the high mark, and at
     * least 30. For example, heartbeat 1200 with a high of 1800 gives 1500, then 1650, then 1725.
     * A heartbeat at a new high leaves a gap of 0 and stays where it is.
     */
    final synchronized void growHeartbeat() {
        logHeartbeat("increaseHeartbeat(old): ");

        if (heartbeat < maxHeartbeat) {
            // remember the highest heartbeat reached so far
            if (heartbeat > highWaterMark) {
                highWaterMark = heartbeat;
            }
            // once a drop water mark is known, halve the distance
            // between the high water mark and the current heartbeat
            if (dropWaterMark != -1) {
                int diff = highWaterMark - heartbeat;
                heartbeatIncrement = diff == 1 ? 1 : diff / 2;
                if (heartbeatIncrement != 0 && heartbeatIncrement < 30) {
                    heartbeatIncrement = 30;
                }
            }
            // add the computed amount of time, but not above the maximum
            heartbeat += heartbeatIncrement;

            if (heartbeat > maxHeartbeat) {
                heartbeat = maxHeartbeat;
            }
        }
        trackStartup();
        logHeartbeat("increaseHeartbeat(new): ");
    }
    
    private void logHeartbeat(String tag) {
        log.info(
            "PingController",
            tag + 
            "mPingDropWaterMark=" + dropWaterMark + 
            " mPingHighWaterMark=" + highWaterMark + 
            " mHeartbeatIncrement=" + heartbeatIncrement + 
            " mPingHeartbeat=" + heartbeat
        );
    }
    
    /**
     * Counts grow and shrink calls during startup; on the third call the history drops to two
     * slots, keeping the two newest entries.
     */
    private synchronized void trackStartup() {
        if (adjusting) {
            adjustmentCount++;
            if (adjustmentCount == 3) {
                // after three heartbeat adjustments keep only two drop water marks
                adjusting = false;
                waterMarks.resize(2);
            }
        }
    }

    /**
     * Runs even when stopped or when push is disabled. While a tracked ping runs, that ping is
     * cancelled and the new one becomes the regular ping; otherwise the new ping is flagged as
     * one-off.
     */
    public synchronized void requestImmediatePing() {
        log.verbose("PingController", "scheduleSinglePingRequest");
        if (running && pingTask != null) {
            // The tracked ping is cancelled; this one replaces it and goes on as the regular ping.
            pingTask.cancel();
        } else {
            scheduledOnce = true;
        }
        pingImmediately();
    }

}
