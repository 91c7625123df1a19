/*
 * Decides for a mail service whether pending changes may be sent now, and hands them to the
 * session's task executor. The constructor stores the account id, narrowed to a byte, in the
 * inherited dataType field. scheduleSend and scheduleResend use it to look up the account and go
 * on only when its status is not 4 and the handler's type is not pending; both return SUCCESS on
 * every path. dispatch either enables the inactivity monitor when a task is already queued, or
 * cancels any earlier task and submits a new one, keeping its id in scheduledId. cancel clears
 * that id so the next dispatch submits again.
 */
package com.pelvitec.sync;

import com.pelvitec.token.Result;
import com.pelvitec.Z7.service.account.AccountCache;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.c.endpoint.LowPriorityInactivityMonitor;
import com.pelvitec.provisioning.PacketSender;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;

public class MailSyncServiceInfo extends SyncServiceInfo {

    private boolean forceSend = false;
    private int retryCount = 0;
    /**
     * Id returned by submitSendPendingChanges; non-null means a send task is queued, and it is the
     * only handle dispatch has for cancelling that task.
     */
    private Integer scheduledId = null;
    private final AccountCache sessionManager;
    private final Z7Account connection;
    private short taskType;

    public MailSyncServiceInfo(AccountCache sessionManager, PacketSender account, TransportAddress folder,
            Z7Account connection, short messageId, ResponseListener settings, SyncCommands context,
            SyncStore callback, short taskType) {
        // The handler is built from messageId, so getHandler().getDataType() returns messageId,
        // while the account id becomes the inherited dataType used as the AccountCache key.
        super(account, folder, (byte) connection.accountId, new SwitchDataTypeHandler(messageId), settings, context,
                callback);
        this.sessionManager = sessionManager;
        this.connection = connection;
        this.taskType = taskType;
    }

    @Override
    public SyncMap createTask() {
        return new SyncMap(taskType, this, true, true);
    }

    @Override
    public Result scheduleSend(boolean force) {
        forceSend = force;
        Z7Logger.info("SDSyncServiceInfo", "Z7ClientMailSyncServiceInfo.scheduleSend(), force = " + forceSend);

        Z7Account device = sessionManager.getItemById((int) dataType);
        // The send is skipped when the account status is 4 or the handler's type is pending on
        // that account; the caller still gets SUCCESS.
        if ((device.status != 4
                && device.isPending(getHandler().getDataType()) == false)) {
            this.dispatch();
        } else {
            Z7Logger.info("SDSyncServiceInfo", "Not sending data, relogin pending or service is paused");
        }

        return Result.SUCCESS;
    }

    @Override
    public Result scheduleResend(Result rc) {
        Z7Logger.info("SDSyncServiceInfo", "Z7ClientMailSyncServiceInfo.scheduleResend(), reasonCode = " + rc.getCode());
        Result result;

        Z7Account device = sessionManager.getItemById((int) dataType);
        if ((device.status != 4
                && device.isPending(getHandler().getDataType()) == false)) {
            // A code counts as NACK when every bit of NACK's code is set in it, so combined codes
            // also land here; this branch only reads and logs the retry count and does not
            // dispatch.
            if ((rc.getCode() & Result.NACK.getCode()) == Result.NACK.getCode()) {
                // Get the retry count
                retryCount = this.connection.getServices().getService(getHandler().getDataType())
                        .getRetryCount();
                if (retryCount >= 0) {
                    Z7Logger.fine("SDSyncServiceInfo", "DO RESEND!!!!!!! After NACK retry:" + retryCount);
                    // The logged wait grows with the square of the retry count: retry 0 gives
                    // 10000, retry 3 gives (1 + 9) * 10000 = 100000.
                    Z7Logger.fine("SDSyncServiceInfo", "Waiting "
                            + (1L + retryCount * retryCount) * 10000L
                            + " seconds to retry");
                    Z7Logger.warning("SDSyncServiceInfo", "TODO scheduleResend Z7_TASK_NET_TIMEOUT_CHECK");
                }
                result = Result.SUCCESS;

            } else {
                dispatch();
                result = Result.SUCCESS;
            }
        } else {
            Z7Logger.info("SDSyncServiceInfo", "Not sending data, relogin pending or service is paused");
            result = Result.SUCCESS;
        }
        return result;
    }

    public void dispatch() {
        // The data store is cast to SyncContentHandler; when none exists, bNewList stays false and
        // no refresh is requested.
        SyncContentHandler handler = (SyncContentHandler) connection.getDataStore(this.handler.getDataType());
        boolean bNewList = false;
        if (handler != null) {
            bNewList = handler.needsRefresh();
        }
        // No new task is submitted while one is queued and no refresh is needed; only the monitor
        // is enabled, if it exists.
        if (isScheduled() && !bNewList) {
            LowPriorityInactivityMonitor monitor = LowPriorityInactivityMonitor.getInstance();
            if (monitor != null) {
                monitor.enable();
            }
        } else {
            if (scheduledId != null) {
                connection.getSession().getTaskManager().cancelTask(scheduledId.intValue());
            }
            scheduledId = connection.getSession().getTaskExecutor().submitSendPendingChanges(connection, this, bNewList);
        }
    }

    public boolean isScheduled() {
        return (scheduledId != null);
    }

    public void cancel() {
        // Clearing scheduledId makes isScheduled false, so the next dispatch submits a fresh task.
        connection.reenableService(handler.getDataType());
        scheduledId = null;
        retryCount = 0;
    }

    @Override
    public void setFolder(TransportAddress folder) {
        this.folder = folder;
    }
}
