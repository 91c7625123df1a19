/*
 * Drives a repeating ping against the server: run builds a PingTask for the subscribed folders and
 * queues it on the service. The inner task listener reacts to each finish or failure by adjusting
 * the heartbeat and queuing the next ping, or by stopping and telling the IPingListener that a
 * sync is needed or that the ping failed. Pinging needs three flags together: start sets mStarted,
 * enablePush sets mPushEnabled, and run sets mRunning, which halt clears while canceling the task.
 * The heartbeat lengthens after pings that expire with no change and shortens toward the observed
 * drop point after timeouts or dropped connections, always within mMinHeartbeat and mMaxHeartbeat.
 */
package com.pelvitec.eas.protocol.ping;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasSyncService;
import com.pelvitec.activesync.logging.Logger2;
import com.pelvitec.eas.network.impl.android.apache.ILock;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.task.EASTaskListener;
import com.pelvitec.eas.task.PingTask;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * IPingController native implementation
 * <p>
 * Pings and listens for responses from the server if there are changes on specified folders.
 * Ping controller allows adding and removing folders, starting and stopping all pings on all
 * folders.
 * <p>
 * Throttles subsequent requests on some errors intelligently in order to avoid repeated requests
 * with the same folders set and ping intervals when an error occurred
 */
public class PingController extends BasePingController {
    public static final String TAG = "PingController";
    
    /**
     * Heartbeat values here are in seconds: at most 3540 and at least 60.
     */
    private static final int PING_MAX_HEARTBEAT = 59 * 60;
    private static final int PING_MIN_HEARTBEAT = 60;
    
    /**
     * Step added after an expired ping until a drop point is known, and also the starting
     * heartbeat, 900 s.
     */
    private static final int PING_HEARTBEAT_INCREMENT = 15 * 60;
    /**
     * Smallest nonzero step when increasing, and the margin kept below the drop point when
     * decreasing.
     */
    private static final int PING_HEARTBEAT_MIN_INCREMENT = 30;
    private static final int PING_STARTING_HEARTBEAT = PING_HEARTBEAT_INCREMENT;
    /**
     * Short heartbeat of 120 s used while a single ping request is pending.
     */
    private static final int SINGLE_PING_HEARTBEAT = 2 * 60;
    
    /**
     * Adds one minute of slack to the watchdog timeout computed in taskStarted.
     */
    private static final int PING_MINUTES = 60;// Exchange timeouts

    /**
     * Drop-history size after the starting phase ends; during the starting phase the history holds
     * PING_STARTING_FAIL_SKIP samples.
     */
    private static final int PING_FAIL_SKIP = 2;
    private static final int PING_STARTING_FAIL_SKIP = 3;

    /**
     * Consecutive HTTP bad-request failures retried before the ping is stopped.
     */
    private static final int MAX_BAD_REQUEST = 3;

    /**
     * Base delay in seconds, scaled by restartFailedPing and by the retry delays in the task
     * listener.
     */
    private static final int PING_REPEAT_DELAY = 1 * 60;

    // Sync required result codes
    private static final int PING_STATUS_HEARTBEAT_INTERVAL_EXPIRED = 1;
    /**
     * Compared with PingResult.getSyncStatus in taskFinished.
     */
    private static final int PING_STATUS_FOLDER_CHANGED = 2;
    private static final int PING_STATUS_REQUEST_OMITTED_PARAMS = 3;
    private static final int PING_STATUS_SYNTAX_ERROR = 4;
    private static final int PING_STATUS_HEARTBEAT_OUT_OF_RANGE = 5;
    private static final int PING_STATUS_MAX_FOLDERS = 6;
    private static final int PING_STATUS_FOLDER_SYNC_REQUIRED = 7;

    private Logger2 mLogger;

    private boolean mRunning;
    private boolean mStarted;
    
    private boolean mPushEnabled;

    /**
     * Ping heartbeat interval in seconds
     */
    private int mPingHeartbeat;
    /**
     * Added on each increase; once a drop has been recorded, it becomes half the distance to the
     * high water mark.
     */
    private int mHeartbeatIncrement;


    /**
     * Heartbeat sent by the last task; -1 forces the next task to send the heartbeat again.
     */
    private int mPreviousPingHeartbeat;
    private int mMinHeartbeat = PING_MIN_HEARTBEAT;
    private int mMaxHeartbeat = PING_MAX_HEARTBEAT;
    /**
     * While true, the next task carries the full folder list; ping clears it after each task is
     * created.
     */
    private boolean mFoldersUpdated;
    /**
     * Largest heartbeat reached by increases, or -1 before the first increase.
     */
    private int mPingHighWaterMark;
    /**
     * Heartbeat derived from recorded drops; it stays -1 until the history stack first fills.
     */
    private int mPingDropWaterMark;
    /**
     * Recent drop samples; a decrease takes effect only when every slot holds a value.
     */
    private SizedStack mPrevPingDropWaterMarks = new SizedStack(PING_STARTING_FAIL_SKIP);
    private IPingListener mPingListener;
    private EASTaskListener mTaskListener = new EASTaskListenerImpl();
    private PingTask mPingTask;
    /**
     * Lowered by a max-folders response, after which createPingTask sends only this many folders.
     */
    private int mMaxFolders = Integer.MAX_VALUE;
    private int mHTTPBadRequestCnt = 0;
    /**
     * True until onHeartbeatOkOrFail has counted PING_STARTING_FAIL_SKIP heartbeat adjustments.
     */
    private boolean mIsPingStarting;
    private int mStartingPingCounter;
    /**
     * Elapsed real time in millis that was set on starting new ping
     */
    private long mElapsedRealtime = -1;
    /**
     * While set, tasks use SINGLE_PING_HEARTBEAT and the listener leaves the heartbeat unadjusted.
     */
    private boolean mSingleRequest;
    private ILock mLock;
    
    private static final long SECOND_IN_MILLIS = TimeUnit.SECONDS.toMillis(1);
    private static final long MINUTE_IN_MILLIS = TimeUnit.SECONDS.toMillis(PING_MINUTES);

    /**
     * Constructs ping contoller on given service
     * 
     * @param lock a ping command lock
     */
    public PingController(EasSyncService service, ILock lock) {
        super(service);
        mLogger = mService.getLogger();
        mLock = lock;
        // Puts the heartbeat state at its starting values before any ping runs.
        resetPingTimeout();
    }

    @Override
    public synchronized void resetPingTimeout() {
        mLogger.d(TAG, "reset ping timeout");
        // Starts at 900 s with a 900 s step, so the first expired ping moves the heartbeat to 1800
        // s.
        mPingHeartbeat = PING_STARTING_HEARTBEAT;
        mHeartbeatIncrement = PING_HEARTBEAT_INCREMENT;
        mPreviousPingHeartbeat = -1;
        mPingHighWaterMark = -1;
        mPingDropWaterMark = -1;
        mPrevPingDropWaterMarks.clearAll();
        mStartingPingCounter = 0;
        // Re-enters the starting phase, so onHeartbeatOkOrFail counts adjustments from zero again.
        mIsPingStarting = true;
    }

    @Override
    public void setPingListener(IPingListener pingListener) {
        mPingListener = pingListener;
    }

    @Override
    public IPingListener getPingListener() {
        return mPingListener;
    }

    @Override
    public boolean isStarted() {
        return mStarted;
    }

    @Override
    public synchronized void start() {
        if (mStarted) {
            mLogger.d(TAG, "STARTING PING... Ping already started. Ignored...");
        } else {
            mLogger.d(TAG, "STARTING PING...");
            // mStarted is set before run because run pings only when it is true.
            mStarted = true;
            run();
        }
    }

    @Override
    public synchronized void stop() {
        if (!mStarted) {
            mLogger.d(TAG, "STOPPING PING... Ping already stopped. Ignored...");
        } else {
            mLogger.d(TAG, "STOPPING PING...");
            mStarted = false;
            halt();
        }
    }

    @Override
    public synchronized void enablePush() {
        if (mPushEnabled) {
            mLogger.d(TAG, "ENABLE PUSH... already enabled. Ignored...");
        } else {
            mPushEnabled = true;
            if (!mStarted) {
                mLogger.d(TAG, "ENABLE PUSH... ping not started. Ignored...");
            } else {
                // Takes the lock before running; disablePush releases it after halting.
                mLock.acquire();
                mLogger.d(TAG, "ENABLE PUSH...");
                run();
            }
        }
    }

    @Override
    public synchronized void disablePush() {
        if (!mPushEnabled) {
            mLogger.d(TAG, "DISABLE PUSH... already disabled. Ignored...");
        } else {
            mLogger.d(TAG, "DISABLE PUSH...");
            mPushEnabled = false;
            // Halts before releasing the lock, so the task is canceled first.
            halt();
            mLock.release();
        }
    }

    @Override
    public synchronized void subscribe(Folder[] folders) {
        super.subscribe(folders);
        // If a ping is already running, run does nothing, but the flag stays set, so the next
        // repeated ping sends the updated folder list.
        mFoldersUpdated = true;
        run();
    }
    
    @Override
    public synchronized void unsubscribe(Folder[] folders) {
        // Halts first so the current task stops using the folders being removed; run then restarts
        // with the remaining folders, or stays idle if none remain.
        halt();
        super.unsubscribe(folders);
        mFoldersUpdated = true;
        run();
    }

    @Override
    public synchronized void unsubscribeAll() {
        // Does not call run afterwards, since run would find no folders to ping.
        halt();
        super.unsubscribeAll();
    }

    private void run() {
        mLogger.v(TAG, "run");
        // An existing run takes priority, then disabled push, which also releases the lock, then a
        // started controller with at least one folder; otherwise nothing happens.
        if (mRunning) {
            mLogger.v(TAG, "run: already running");
        } else if (!mPushEnabled) {
            mLogger.v(TAG, "run: push disabled");
            mLock.release();
        } else if (mStarted) {
            if (getSubscribedFoldersMap().size() > 0) {
                mRunning = true;
                // A fresh run sends both the heartbeat and the folder list.
                mPreviousPingHeartbeat = -1;
                mFoldersUpdated = true;
                ping();
            }
        }
    }

    private void halt() {
        mLogger.v(TAG, "halt");
        if (!mRunning) {
            mLogger.v(TAG, "halt: not running");
        } else {
            mRunning = false;
            if (mPingTask != null) {
                mLogger.v(TAG, "halt: canceling pingTask " + mPingTask);
                mPingTask.cancel();
                // Cleared so that scheduleSinglePingRequest sees no task to cancel.
                mPingTask = null;
            } else {
                mLogger.d(TAG, "mPingTask is NULL. nothing to halt");
            }
            mLogger.v(TAG, "halt finished");
            mPingListener.pingFinishedOrHalted();
        }
    }

    @Override
    public synchronized void restart() {
        // Restarts only an active run; a stopped or idle controller stays as it is.
        if (!mRunning) {
            mLogger.v(TAG, "restart: not running");
        } else {
            mLogger.d(TAG, "restarting ping");
            halt();
            run();
        }
    }

    @Override
    public synchronized void restartFailedPing() {
        if (!mRunning) {
            mLogger.v(TAG, "restartFailedPing: not running");
        } else {
            mLogger.d(TAG, "restarting failed ping");
            halt();
            // Adds a 90 s extra margin (60 * 3 / 2): with a drop point of 600 s, the heartbeat
            // becomes 600 - 30 - 90 = 480 s once the history is full.
            decreaseHeartbeatInterval(PING_REPEAT_DELAY * 3 / 2);
            run();
        }
    }

    private synchronized PingTask createPingTask() {
        mLogger.d(TAG, "PING HEARTBEAT");
        boolean folders = mFoldersUpdated;
        boolean heartbeatUpdated ;
        int heartbeat = mSingleRequest ? SINGLE_PING_HEARTBEAT : mPingHeartbeat;
        // The heartbeat is sent only when it changed, so a second 900 s ping after a 900 s ping
        // omits it.
        if (mPreviousPingHeartbeat != heartbeat) {
            heartbeatUpdated = true;
        } else {
            heartbeatUpdated = false;
        }
        
        // On protocol versions under 2007, every ping sends both the folders and the heartbeat.
        if (mService.getConnectionInfo().isProtocolVersionUnder2007()) {
            folders = true;
            heartbeatUpdated = true;
        }
        
        PingTask pingTask;
        if (folders) {
            Folder[] fds = getSubscribedFolders();
            // Keeps the first mMaxFolders entries of the map's unordered values.
            if (fds.length > mMaxFolders) {
                Folder[] newFds = new Folder[mMaxFolders];
                System.arraycopy(fds, 0, newFds, 0, mMaxFolders);
                fds = newFds;
            }
            mLogger.v(TAG, "createPingTask: folders=" + fds
                    + "; heartbeat=" + heartbeat
                    + "; sendHB=" + heartbeatUpdated);
            pingTask = new PingTask(fds, heartbeat, heartbeatUpdated, mLock);
        } else {
            mLogger.v(TAG, "createPingTask: heartbeat=" + heartbeat
                    + "; sendHB=" + heartbeatUpdated);
            pingTask = new PingTask(heartbeat, heartbeatUpdated, mLock);
        }
        // Recorded after the task is built, so the next comparison sees what was just sent.
        mPreviousPingHeartbeat = heartbeat;
        pingTask.setTaskListener(mTaskListener);
        return pingTask;
    }

    private void ping(long delay) {
        mPingTask = createPingTask();
        // Cleared only after createPingTask has read the flag, so a later subscribe sets it again
        // for the following task.
        mFoldersUpdated = false;
        mLogger.v(TAG, "ping: executing pingTask " + mPingTask);
        // The delay is in milliseconds, as callers pass multiples of SECOND_IN_MILLIS.
        mService.executeTask(mPingTask, delay);
    }

    private void ping() {
        ping(0);
    }

    private synchronized Folder[] findFolders(ArrayList<String> syncList) {
        Folder[] syncArray = new Folder[syncList.size()];
        for (int i = 0; i < syncArray.length; i++) {
            // A server id missing from the map leaves a null in the returned array.
            syncArray[i] = getSubscribedFoldersMap().get(syncList.get(i));
        }
        return syncArray;
    }

    private synchronized void decreaseHeartbeatInterval() {
        decreaseHeartbeatInterval(0);
    }

    private synchronized void decreaseHeartbeatInterval(int addon) {
        logHeartbeat("decreaseHeartbeat(old): ");

        if (mPingHeartbeat > mMinHeartbeat) {
            long current = mService.elapsedRealtime();
            // Seconds since taskStarted, capped at the current heartbeat: with a 900 s heartbeat
            // and a drop after 700 s, the sample is 700.
            int val = (int) ((current - mElapsedRealtime) / SECOND_IN_MILLIS);
            int curDropWaterMark = val > mPingHeartbeat ? mPingHeartbeat : val;
            mPrevPingDropWaterMarks.push(curDropWaterMark);
            mLogger.d(TAG, "mPrevPingDropWaterMarks=" + mPrevPingDropWaterMarks.toString());
            if (mPrevPingDropWaterMarks.isFilled()) {
                // With samples 700 and 650 the maximum is 700, so the heartbeat becomes 700 - 30 -
                // addon, never below mMinHeartbeat.
                mPingDropWaterMark = mPrevPingDropWaterMarks.max();
                mPingHeartbeat = mPingDropWaterMark - PING_HEARTBEAT_MIN_INCREMENT - addon;
                if (mPingHeartbeat < mMinHeartbeat) {
                    mPingHeartbeat = mMinHeartbeat;
                }
            }
        }
        // Counts toward the end of the starting phase even when the heartbeat is already at the
        // minimum.
        onHeartbeatOkOrFail();
        logHeartbeat("decreaseHeartbeat(new): ");
    }

    private synchronized void increaseHeartbeatInterval() {
        logHeartbeat("increaseHeartbeat(old): ");

        if (mPingHeartbeat < mMaxHeartbeat) {
            if (mPingHeartbeat > mPingHighWaterMark) {
                mPingHighWaterMark = mPingHeartbeat;
            }

            if (mPingDropWaterMark != -1) {
                // With a drop recorded, a high water mark of 1800 and a heartbeat of 1170, the
                // interval is 630, the step is 315 and the new heartbeat is 1485; an interval of 0
                // gives a step of 0, so growth stops.
                int interval = mPingHighWaterMark - mPingHeartbeat;
                mHeartbeatIncrement = (interval == 1) ? 1 : interval / 2;
                if (mHeartbeatIncrement != 0 && mHeartbeatIncrement < PING_HEARTBEAT_MIN_INCREMENT) {
                    mHeartbeatIncrement = PING_HEARTBEAT_MIN_INCREMENT;
                }
            }

            mPingHeartbeat += mHeartbeatIncrement;
            // Never exceeds mMaxHeartbeat, which the server can lower.
            if (mPingHeartbeat > mMaxHeartbeat) {
                mPingHeartbeat = mMaxHeartbeat;
            }
        }
        onHeartbeatOkOrFail();
        logHeartbeat("increaseHeartbeat(new): ");
    }

    private void logHeartbeat(String msg) {
        mLogger.i(TAG, msg
                + "mPingDropWaterMark=" + mPingDropWaterMark
                + " mPingHighWaterMark=" + mPingHighWaterMark
                + " mHeartbeatIncrement=" + mHeartbeatIncrement
                + " mPingHeartbeat=" + mPingHeartbeat);
    }

    private synchronized void onHeartbeatOkOrFail() {
        if (mIsPingStarting) {
            mStartingPingCounter++;
            if (mStartingPingCounter == PING_STARTING_FAIL_SKIP) {
                mIsPingStarting = false;
                // Shrinks the drop history from 3 slots to 2; push keeps the newest sample at
                // index 0, so the two newest samples survive.
                mPrevPingDropWaterMarks.resize(PING_FAIL_SKIP);
            }
        }
    }

    @Override
    public synchronized void scheduleSinglePingRequest() {
        mLogger.v(TAG, "scheduleSinglePingRequest");
        // Cancels the running task so the short ping replaces it; when not running, a single ping
        // still goes out but is not repeated.
        if (mRunning && mPingTask != null) {
            mPingTask.cancel();
        }
        mSingleRequest = true;
        ping();
    }

    private synchronized void repeatPingIfNotSingle() {
        repeatPingIfNotSingle(0);
    }

    /**
     * When a single request completes, the flag is cleared and the regular ping resumes; nothing
     * repeats once halted.
     */
    private synchronized void repeatPingIfNotSingle(long delay) {
        if (mRunning) {
            if (mSingleRequest) {
                mSingleRequest = false;
            }
            // Runs even when the single request has just ended, so a single-request ping during a
            // run resumes the regular heartbeat.
            ping(delay);
        }
    }

    class EASTaskListenerImpl implements EASTaskListener {
        @Override
        public void taskCanceled() {
            mLogger.v(TAG, "taskCanceled");
            mPingListener.pingFinishedOrHalted();
        }

        @Override
        public void taskFailed(EasException ex) {
            mLock.acquire();
            mLogger.w(TAG, "task failed with exception: " + ex);
            mPingListener.pingFinishedOrHalted();

            // The first MAX_BAD_REQUEST consecutive bad requests resend everything; the fourth
            // resets the counter and goes through the cause checks below.
            if (ex.getCode() == EasException.CODE_HTTP_BAD_REQUEST && (++mHTTPBadRequestCnt) <= MAX_BAD_REQUEST) {
                // "restart" the ping
                mPreviousPingHeartbeat = -1;
                mFoldersUpdated = true;
                repeatPingIfNotSingle();
            } else {
                mHTTPBadRequestCnt = 0;

                Throwable cause = ex.getCause();
                if (cause != null) {
                    // A read timeout shortens the heartbeat, except during a single request, and
                    // pings again at once.
                    if (cause instanceof SocketTimeoutException) {
                        if (!mSingleRequest) {
                            decreaseHeartbeatInterval();
                        }
                        repeatPingIfNotSingle();
                        return;
                    }
                    String msg = cause.getMessage();
                    // Matches the cause message by substring, then repeats after 60 * 1000 / 6 =
                    // 10000 ms.
                    if (msg != null && (msg.contains("reset by peer") || msg.contains("roken pipe"))) {
                        if (!mSingleRequest) {
                            decreaseHeartbeatInterval();
                        }
                        repeatPingIfNotSingle(PING_REPEAT_DELAY * SECOND_IN_MILLIS / 6);
                        return;
                    }
                }

                // Any other failure stops pinging and reports the exception to the listener.
                stop();
                if (mPingListener != null) {
                    mPingListener.pingFailed(ex);
                }
            }
        }

        @Override
        public void taskFinished(Object result) {
            mLock.acquire();
            mLogger.d(TAG, "PING RESPONSE RECEIVED");
            mPingListener.pingFinishedOrHalted();

            // A response arrived, so drop samples are discarded and the history holds only
            // consecutive failures.
            mPrevPingDropWaterMarks.clearAll();
            PingResult pingResult = (PingResult) result;

            mLogger.d(TAG, "PING RESULT STATUS: " + (pingResult == null ? "NULL" : pingResult.toString()));
            switch (pingResult.getSyncStatus()) {
                case PING_STATUS_HEARTBEAT_INTERVAL_EXPIRED:
                    // Nothing has changed, reduce our effort by increasing length of the ping interval.
                    if (!mSingleRequest) {
                        increaseHeartbeatInterval();
                    }
                    repeatPingIfNotSingle();
                    break;
                case PING_STATUS_HEARTBEAT_OUT_OF_RANGE:
                    // The server's value becomes a new bound: from a 900 s heartbeat, a reply of
                    // 1200 raises the minimum, while 600 lowers the maximum.
                    int interval = pingResult.getHeartbeatInterval();
                    if (mPingHeartbeat < interval) {
                        mMinHeartbeat = interval;
                    } else {
                        mMaxHeartbeat = interval;
                    }
                    mPingHeartbeat = interval;
                    repeatPingIfNotSingle();
                    break;
                case PING_STATUS_REQUEST_OMITTED_PARAMS:
                    // Reset the ping heartbeat, and turn on the "folder has changed" flag
                    mPreviousPingHeartbeat = -1;
                    mFoldersUpdated = true;
                    // Waits 60000 ms before resending the heartbeat and folder list.
                    repeatPingIfNotSingle(PING_REPEAT_DELAY * SECOND_IN_MILLIS);
                    break;
                case PING_STATUS_FOLDER_CHANGED:
                    // With an empty sync list, this pings again instead of syncing.
                    if (pingResult.getSyncList().size() > 0) {
                        // Stop pinging and let the listener sync the changed folders
                        stop();
                        if (mPingListener != null) {
                            mPingListener.sync(findFolders(pingResult.getSyncList()));
                        }
                    } else {
                        repeatPingIfNotSingle();
                    }
                    break;
                case PING_STATUS_SYNTAX_ERROR:
                // Both statuses stop pinging and ask for a hierarchy sync with whatever ids are in
                // the result's sync list.
                case PING_STATUS_FOLDER_SYNC_REQUIRED:
                    stop();
                    if (mPingListener != null) {
                        mPingListener.syncWithFolderHierarchy(findFolders(pingResult.getSyncList()));
                    }
                    break;
                case PING_STATUS_MAX_FOLDERS:
                    // The next task trims its folder list to this count.
                    mMaxFolders = pingResult.getMaxFolders();
                    mFoldersUpdated = true;
                    repeatPingIfNotSingle();
                    break;
                default:
                    repeatPingIfNotSingle();
                    break;
            }
        }
        
        @Override
        public void taskStarted() {
            // Heartbeat plus one minute: 900 s gives 960000 ms.
            long watchdogTimeout = mPingHeartbeat * SECOND_IN_MILLIS + MINUTE_IN_MILLIS;
            mPingListener.pingStarted(watchdogTimeout);
            // Start time that decreaseHeartbeatInterval uses to measure how long the connection
            // lasted.
            mElapsedRealtime = mService.elapsedRealtime();
        }
    }

    /**
     * Fixed-size int history with the newest value at index 0; Integer.MIN_VALUE marks an empty
     * slot.
     */
    class SizedStack {

        private int[] mValues;

        public SizedStack(int size) {
            // A requested size below 1 becomes 1.
            mValues = new int[size < 1 ? 1 : size];
            clearAll();
        }

        public void resize(int size) {
            int[] newArray = new int[size];
            // Growing keeps every value and marks the new slots empty; shrinking keeps the newest
            // values.
            System.arraycopy(mValues, 0, newArray, 0, Math.min(size, mValues.length));
            int oldSize = mValues.length;
            mValues = newArray;
            if (oldSize < mValues.length) {
                clear(oldSize);
            }
        }

        public void push(int value) {
            // Shifts each value one slot toward the end, dropping the one in the last slot.
            for (int i = mValues.length - 2; i >= 0; i--) {
                mValues[i + 1] = mValues[i];
            }
            mValues[0] = value;
        }

        public boolean isFilled() {
            for (int val : mValues) {
                if (val == Integer.MIN_VALUE) {
                    return false;
                }
            }
            return true;
        }

        public int max() {
            if (mValues == null || mValues.length == 0) {
                return Integer.MIN_VALUE;
            }

            int max = mValues[0];
            for (int i = 1; i < mValues.length; i++) {
                max = Math.max(max, mValues[i]);
            }
            return max;
        }

        public void clearAll() {
            clear(0);
        }

        /**
         * Marks every slot from pos to the end as empty.
         */
        public void clear(int pos) {
            for (int i = pos; i < mValues.length; i++) {
                mValues[i] = Integer.MIN_VALUE;
            }
        }

        @Override
        public String toString() {
            StringBuilder str = new StringBuilder("[");
            for (int i = 0; i < mValues.length; i++) {
                str.append(mValues[i]);
                if (i != mValues.length - 1) {
                    str.append(", ");
                }
            }
            str.append("]");
            return str.toString();
        }
    }
}
