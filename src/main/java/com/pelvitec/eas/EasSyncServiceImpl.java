/*
 * Runs protocol tasks for one server connection on two executors, one reserved for outgoing e-mail
 * and one for everything else, and keeps a ping controller alive beside them. The wake lock,
 * connector and connection info are fetched from the connection manager once, in the constructor,
 * and handed out unchanged afterwards. Each submitted task is first bound to this service, then
 * queued by its type, and every non-ping task on the general executor restarts the ping
 * controller. Replacing the controller carries its started state over to the new one, and shutdown
 * stops both executors and then the connector.
 */
package com.pelvitec.eas;

import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.activesync.logging.Logger2;
import com.pelvitec.eas.network.ConnectionManager;
import com.pelvitec.eas.network.EasConnector;
import com.pelvitec.eas.network.impl.android.apache.ILock;
import com.pelvitec.eas.protocol.EasConnectionInfo;
import com.pelvitec.eas.protocol.ping.IPingController;
import com.pelvitec.eas.protocol.ping.PingController;
import com.pelvitec.eas.task.EASTask;
import com.pelvitec.eas.task.EASTaskExecutor;
import com.pelvitec.eas.task.PingTask;
import com.pelvitec.eas.task.SendEmailTask;

public class EasSyncServiceImpl implements EasSyncService {

    private EASTaskExecutor mTaskExecutor;

    // Separate executor for send email tasks
    private EASTaskExecutor mSendEmailTaskExecutor;

    private EasConnector mConnector;

    private EasConnectionInfo mEasConnectionInfo;

    private ILock mLock;

    private Logger2 mLogger = LoggerRegistry.getDefaultLogger();

    private IPingController mPingController;

    private ConnectionManager mConnectorManager;

    public EasSyncServiceImpl(ConnectionManager connectionManager) {
        this.mConnectorManager = connectionManager;
        this.mLock = mConnectorManager.getWakeLock();
        this.mConnector = mConnectorManager.getEasConnector();
        this.mEasConnectionInfo = mConnectorManager.getEasConnectionInfo();
        this.mTaskExecutor = new EASTaskExecutor();
        this.mSendEmailTaskExecutor = new EASTaskExecutor();
        // The controller is given this service and the shared wake lock, so it is non-null from
        // construction on.
        this.mPingController = new PingController(this, mLock);
    }

    public void executeTask(EASTask task) {
        executeTask(task, 0);
    }

    public void executeTask(EASTask task, long delayMillis) {
        // The task is bound before it is queued, so by the time it runs it can reach the connector
        // and connection info through this service.
        task.setSyncService(this);

        // E-mail sends never pass through the branch below, so submitting one leaves the ping
        // controller untouched.
        if (task instanceof SendEmailTask) {
            mSendEmailTaskExecutor.execute(task, delayMillis);
        }
        else {
            mTaskExecutor.execute(task, delayMillis);
            // Do not restart ping for ping task.
            if (!(task instanceof PingTask)) {
                mPingController.restart();
            }
        }
    }

    public EasConnector getConnector() {
        return mConnector;
    }

    public EasConnectionInfo getConnectionInfo() {
        return mEasConnectionInfo;
    }

    public IPingController getPingController() {
        return mPingController;
    }

    public void setPingController(IPingController pingController) {
        // The old controller's state decides what the new one gets: if it was running it is
        // stopped and the new one started, and if it was idle the new one is only stored, not
        // started. When the old one was running, pingController must be non-null because start()
        // is called on it.
        boolean oldPingControllerIsStarted = mPingController.isStarted();
        if (oldPingControllerIsStarted) {
            mPingController.stop();
        }

        mPingController = pingController;

        if (oldPingControllerIsStarted) {
            mPingController.start();
        }
    }

    public void shutdown() {
        mTaskExecutor.shutdown();
        mSendEmailTaskExecutor.shutdown();
        mConnector.shutdown();
    }

    public Logger2 getLogger() {
        return mLogger;
    }

    public void restartFailedPing() {
        mPingController.restartFailedPing();
    }

    public long elapsedRealtime() {
        return mConnectorManager.elapsedRealtime();
    }

}
