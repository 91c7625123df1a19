/*
 * Runs queued SDTask objects by type. dispatch hands each task to runTask, which branches on the
 * task's SdTaskType, does local work or sends a request tagged with the task id, and leaves an
 * outcome in the task's result parameter 10003. The returned run code and the task's waiting flag
 * then decide what dispatch does: complete the task at once with that outcome, leave it in the
 * TaskManager for a later reply, or remove it. onRequestResult matches a send outcome back to its
 * task by id, and completes the task when the send failed or is final. Server config, upgrade
 * state and the connection manager all come from the shared ConnectionContext, and while a forced
 * upgrade is pending only tasks flagged as upgrade tasks run.
 */
package com.pelvitec.Z7.service.task;

import android.content.ContentUris;
import android.content.Context;
import android.text.TextUtils;

import com.pelvitec.Z7.common.Z7Base;
import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.common.Z7Helper;
import com.pelvitec.Z7.common.contract.Meetings;
import com.pelvitec.Z7.service.LogFileHelper;
import com.pelvitec.Z7.service.WakeLock;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.account.AccountCache;
import com.pelvitec.Z7.service.account.AccountDataCache;
import com.pelvitec.Z7.service.account.ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.account.SyncDataStore;
import com.pelvitec.Z7.service.account.ContactSyncStore;
import com.pelvitec.Z7.service.account.FeedSyncDataStore;
import com.pelvitec.Z7.service.account.MailSyncDataStore;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.attachment.AttachmentDownloadTask;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.Z7.service.eas.ias.task.PollingTask;
import com.pelvitec.Z7.service.eas.task.AcknowledgePoliciesTask;
import com.pelvitec.Z7.service.eas.task.DownloadPoliciesTask;
import com.pelvitec.Z7.service.eas.task.EasTask;
import com.pelvitec.Z7.service.eas.task.ProvisioningTask;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.service.settings.UpgradePreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.contact.ProvisioningContentHandler;
import com.pelvitec.contact.ResourceContentHandler;
import com.pelvitec.contact.UpgradeContentHandler;
import com.pelvitec.connection.ClientConnectionManager;
import com.pelvitec.connection.ConnectionContext;
import com.pelvitec.c.endpoint.Request;
import com.pelvitec.c.endpoint.ResultCallback;
import com.pelvitec.c.endpoint.SendResult;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;
import com.pelvitec.provisioning.PacketHeader;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.setting.SettingSink;
import com.pelvitec.setting.SettingsManager;
import com.pelvitec.sync.BooleanIntKey;
import com.pelvitec.sync.CalendarItem;
import com.pelvitec.sync.FolderIdentifier;
import com.pelvitec.sync.MailSyncServiceInfo;
import com.pelvitec.sync.SyncContentHandler;
import com.pelvitec.sync.SyncMapItem;
import com.pelvitec.sync.SyncItemIdentifier;
import com.pelvitec.sync.SyncService;
import com.pelvitec.mail.data.EmailData;
import com.pelvitec.mail.data.MeetingRequestData;
import com.pelvitec.transfer.Chunk;
import com.pelvitec.transfer.ChunkDownloadListener;
import com.pelvitec.transfer.SDDataTransfer;
import com.pelvitec.transfer.TransferService;
import com.pelvitec.transfer.UploadListener;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class TaskScheduler implements TaskDispatcher {
    private final ConnectionContext controller;
    private final AccountCache accountRegistry;
    private Context context;
    private final ProvisioningContentHandler connector;
    private final UpgradeContentHandler upgrader;
    WakeLock wakeLock;
    private UpgradePreferences upgradeState;
    /**
     * Task types listed here skip the explicit branches in runTask and go to waitEasTask.
     * Membership is only tested after every named branch has failed to match.
     */
    private static final Set easTaskTypes = EnumSet.of(
            SdTaskType.EAS_VALIDATE_ACCOUNT,
            SdTaskType.EAS_DOWNLOAD_POLICIES,
            SdTaskType.EAS_ACKNOWLEDGE_POLICIES,
            SdTaskType.EAS_FOLDER_SYNC,
            SdTaskType.EAS_SYNC_CONTENT,
            SdTaskType.EAS_SEND_EMAIL,
            SdTaskType.EAS_FETCH_ITEM,
            SdTaskType.EAS_SIMPLE_TASK,
            SdTaskType.EAS_CHAINED_TASK,
            SdTaskType.EAS_GAL_TASK,
            SdTaskType.EAS_DELAYED_PING_TASK
    );
    /**
     * Task types routed to runCustomTask, which treats the task as a PollingTask.
     */
    private static final Set iasTaskTypes = EnumSet.of(SdTaskType.IAS_POLLING_START, SdTaskType.IAS_POLLING_STOP);

    /**
     * The TaskManager taken from the controller. It holds every task this scheduler completes,
     * removes, looks up or resubmits.
     */
    TaskManager queue;

    /**
     * Passed with PING_UNREGISTER requests.
     */
    private ResultCallback pollListener = new TrueFlagCallback(this);
    /**
     * Passed with CONTACT_SEARCH requests.
     */
    private ResultCallback contactSearchListener = new FalseFlagCallback(this);
    /**
     * Default listener for resource, profile and upgrade requests. SEND_UPDATE_PROFILE falls back
     * to it when the task carries no listener of its own.
     */
    private ResponseListener resourceListener = new SchedulerSendListener(this);


    /**
     * Reads the task queue, context, service condition and upgrade preferences from the controller
     * once. A null context is only logged, so any later use of the context field sees null.
     */
    public TaskScheduler(ConnectionContext controller, AccountCache registry, ProvisioningContentHandler connector, UpgradeContentHandler upgrader) {
        this.controller = controller;
        this.queue = controller.getTaskManager();
        this.connector = connector;
        this.upgrader = upgrader;
        this.accountRegistry = registry;
        this.context = controller.getContext();
        if (context == null) {
            Z7Logger.warning("Scheduler", "Context not set in Scheduler.");
        }
        this.wakeLock = controller.getServiceCondition();
        this.upgradeState = controller.getUpgradePreferences();
    }

    /**
     * Turns a runTask return code into a log label. 1, 5 and 6 are the only codes runTask returns,
     * and every other value is labelled UNKNOWN.
     */
    private String describeRunResult(int result) {
        String msg;
        switch (result) {
            case 5:
                msg = "RUN_ACTION_CANCEL";
                break;
            case 1:
                msg = "RUN_ACTION_DONE";
                break;
            case 6:
                msg = "RUN_ACTION_RESCHEDULER";
                break;
            default:
                msg = "RUN_ACTION_UNKNOWN";
        }
        return msg;
    }

    @Override
    public boolean dispatch(SDTask task) {
        Z7Logger.fine("Scheduler", "processing task #" + task.getId());
        Z7Logger.finest("Scheduler", queue.dumpTasks());
        try {
            Z7Logger.info("Scheduler", "executing task " + task);
            int result = this.runTask(task);
            Z7Logger.info("Scheduler", "task " + task + " execution succeeded: " + "(" + describeRunResult(result) + ") " + (task.isWaiting() ? "waiting for callback" : "removing"));
            // Code 1 with the task still waiting leaves the task alone in the queue, since a reply
            // is expected to finish it. Any other code removes the task without completing it.
            switch (result) {
                case 1:
                    if (! task.isWaiting()) {
                        // The outcome stored by runTask in param 10003 may be a Result or a
                        // Failure. Anything else, including null, completes the task with OK.
                        Object resultObj = task.getParam(10003);
                        Result dataResult = Result.OK;
                        if (resultObj instanceof Result) {
                            dataResult = (Result) resultObj;
                        } else if (resultObj instanceof Failure) {
                            dataResult = ((Failure) resultObj).getResult();
                        }
                        // complete the task
                        queue.complete(task, dataResult);
                    }
                    break;
                default:
                    queue.removeTask(task);
                    break;
            }
        } catch (Exception ex) {
            Z7Logger.severe("Scheduler", "task " + task + " execution failed ", ex);
            queue.complete(task, Failure.fromException(ex).getResult());
        }

        return true;
    }

    /**
     * Returns 5 for a task whose status is not NONE, 6 when an upload chunk is deferred, and 1
     * otherwise. Branches that call markWaiting expect a later reply to complete the task, and all
     * other branches are completed by dispatch with whatever ends up in param 10003.
     */
    protected int runTask(SDTask task) throws IOException {
        TaskStatus status = task.getStatus();
        if (status != TaskStatus.NONE) {
            Z7Logger.warning("Scheduler", "task should not be executed with status " + status);
            return 5;
        }

        // A task blocked by canRunTask returns 1 with CANCELED already in param 10003, so dispatch
        // completes it as canceled.
        if ( ! canRunTask(task)) {
            Z7Logger.info("Scheduler", "cannot run task " + task);
            return 1;
        }

        SdTaskType cmd = task.getType();
        Z7Account account = task.getAccount();
        Result error = Result.OK;

        if (cmd == SdTaskType.SETTING_SYNC) {
            // Param 1 must be a Vector. Each element is committed if it is a SettingsManager or
            // flushed if it is a SettingSink, and anything else is only logged.
            Vector mediators = (Vector) task.getParam(1);
            for (Enumeration i = mediators.elements(); i.hasMoreElements(); ) {
                Object mediator = i.nextElement();
                if (mediator instanceof SettingsManager) {
                    ((SettingsManager) mediator).commit();
                } else if (mediator instanceof SettingSink) {
                    ((SettingSink) mediator).flush();
                } else {
                    Z7Logger.warning("Scheduler", "Unidentified mediator type " + mediator);
                }
            }

        } else if (cmd == SdTaskType.LOG_SYSTEM_INFORMATION) {
            // Logs system information only when the device has an account, then asks the task
            // executor to submit it.
            if (Z7Helper.hasAccount(controller.getContext())) {
                String msg = controller.getClientInfo();
                Z7Logger.info("Scheduler", msg);
                controller.getTaskExecutor().submitLogSystemInfo();
            }
        }
        // Cmd to request info about the resource upon accessing the resource root url
        else if (cmd == SdTaskType.REQUEST_RESOURCE_INFO) {
            ResourceContentHandler resHandler = (ResourceContentHandler) task.getParam(1);
            List<String> uris = (List<String>) task.getParam(2);
            // The task is marked waiting before the request is built, so even a failed build
            // leaves the task in the queue rather than completing it. The task id travels with the
            // request so the reply can be matched back.
            task.markWaiting();
            error = resHandler.buildResourceInfoRequest(
                    task.getId(),
                    uris,
                    resourceListener
            );
        }
        // Cmd to request the resource data
        else if (cmd == SdTaskType.REQUEST_RESOURCE_DATA) {
            ResourceContentHandler resHandler = (ResourceContentHandler) task.getParam(1);
            List<String> uris = (List<String>) task.getParam(2);
            task.markWaiting();
            error = resHandler.buildResourceDataRequest(
                    task.getId(),
                    uris,
                    resourceListener
            );
        }

        // Command to do a full refresh
        else if (cmd == SdTaskType.REFRESH_DATA) {
            Collection<SyncService> services = account.getDataStores();
            for (SyncService service : services) {
                Z7Logger.finest("Scheduler", "Full refresh " + service);
            }
            // Only the log line touches the data stores. The refresh itself is just setting
            // lastSyncTime to 0.
            account.lastSyncTime = 0;
        } else if (cmd == SdTaskType.SEND_UPDATE_PROFILE) {
            ResponseListener listener = (ResponseListener) task.getParam(1);

            // No markWaiting here, so dispatch completes the task as soon as the send returns,
            // with the send result as its outcome.
            if (listener == null) {
                listener = resourceListener;
            }

            if (null != account) {
                error = connector.sendUpdateProfile(
                        (byte) account.getAccountId(),
                        listener,
                        task.getId(),
                        account.getConnectionInfo().getEndpoint(),
                        controller.getTransportSettings().getStore()
                );
            } else {
                // Without an account, the profile update goes out with account byte 0 and no
                // endpoint.
                error = connector.sendUpdateProfile(
                        (byte) 0,
                        listener,
                        task.getId(),
                        null,
                        controller.getTransportSettings().getStore()
                );
            }

        } else if (cmd == SdTaskType.GET_AVAILABLE_CONNECTORS) {
            task.markWaiting();
            List types = task.getList(1);
            // Param 1 is the list of types and param 2 a flag that defaults to false. The
            // provisioning update is sent with account byte 0 and no endpoint.
            boolean ei = task.getBoolean(2, false);
            Z7Logger.finest("Scheduler", "doRun. GET_AVAILABLE_CONNECTORS " + types + " " + ei);
            error = connector.sendProvisioningUpdate(
                    (byte) 0,
                    task.getId(),
                    null,
                    types,
                    ei
            );
            Z7Logger.finest("Scheduler", "doRun. GET_AVAILABLE_CONNECTORS " + error);
        } else if (cmd == SdTaskType.GET_MIGRATION_INFORMATION) {
            task.markWaiting();
            // Params 1 and 2 are read as strings and sent as the IMEI and IMSI of the credentials
            // request.
            String imei = task.getString(1);
            String imsi = task.getString(2);
            error = connector.sendCredentialsRequest(
                    (byte) 0,
                    task.getId(),
                    imei,
                    imsi
            );

        } else if (cmd == SdTaskType.TIMEOUT) {
            Failure timeoutError = new Failure(ErrorCode.TIMEOUT, Result.TIMEOUT);
            // Fails the task named by this task's reference id with a TIMEOUT failure, unless the
            // reference id is this task's own id. The timeout task itself completes with OK.
            Integer parentId = task.getReferenceId();
            if (parentId != task.getId()) {
                queue.finishWith(parentId, timeoutError);
            }
        } else if (cmd == SdTaskType.ADD_ISP_SERVER) {
            FeedEntry isp = task.getFeedEntry(1);
            task.markWaiting();
            // The send result is not kept, so error stays OK. Key 54 of the feed entry, default 0,
            // supplies the account byte.
            connector.sendProvisioningData(
                    (byte) isp.getInt(54, 0),
                    task.getId(),
                    isp
            );
        } else if (cmd == SdTaskType.LOOKUP_SERVICE) {
            // In relayless mode nothing is sent and the task completes at once with OK. Otherwise
            // key 10 (default 1) and key 22 of the entry go into the property update.
            if (! controller.getServerConfig().isRelayless()) {
                FeedEntry isp = task.getFeedEntry(1);
                task.markWaiting();
                error = connector.sendPropertyUpdate(
                        (byte) isp.getInt(54, 0),
                        task.getId(),
                        isp.getShort(10, (short) 1),
                        isp.getString(22)
                );
            }
        } else if (cmd == SdTaskType.NACK_DETAILS) {
            task.markWaiting();
            // Needs a task account, and param 1 must be a Byte holding the code to send.
            error = connector.sendNackCode(
                    (byte) account.accountId,
                    task.getId(),
                    account.getConnectionInfo().getEndpoint(),
                    ((Byte) task.getParam(1)).byteValue()
            );
        } else if (cmd == SdTaskType.REGISTER_ENDPOINT) {
            // Skipped in relayless mode. Otherwise keys 16 and 17 (each default -1) become the
            // connection type and load balancing of a new address whose third value is 0.
            if (! controller.getServerConfig().isRelayless()) {
                task.markWaiting();
                FeedEntry isp = task.getFeedEntry(1);
                int connType = isp.getInt(16, -1);
                int loadBal = isp.getInt(17, -1);
                TransportAddress address = new TransportAddress(
                        connType,
                        loadBal,
                        (byte) 0);
                error = connector.sendRegisterDiffieHellman(
                        (byte) isp.getInt(54, 0),
                        task.getId(),
                        address
                );
            }
        } else if (cmd == SdTaskType.LOGIN) {
            // Relayless mode logs in without any network call: param 10009 gets the tuple {false,
            // null, null} and the account is given an empty TransportAddress.
            if (controller.getServerConfig().isRelayless()) {
                error = Result.OK;
                task.setParam(
                        10009,
                        new Object[]{
                                Boolean.valueOf(
                                        false),
                                null,
                                null
                        }
                );
                TransportAddress dummy = new TransportAddress();
                account.updateParams(dummy);
            } else {
                FeedEntry detailsEntry = task.getFeedEntry(1);

                // With no details entry, an EAS account on a server without IAS takes the same
                // local shortcut as relayless mode; every other account sends a full login
                // request.
                if (null == detailsEntry) {
                    if ((account instanceof EasAccount) && !(controller.getServerConfig().isIasEnabled())) {
                        error = Result.OK;
                        task.setParam(
                                10009,
                                new Object[]{
                                        Boolean.valueOf(
                                                false),
                                        null,
                                        null
                                }
                        );

                    } else {
                        task.markWaiting();
                        // Param 1 must hold a Boolean, because unboxing a null throws. An empty
                        // email or sync key is sent as null instead of an empty string.
                        boolean ei = (Boolean) task.getParam(1);

                        error = connector.sendLoginRequest(
                                (byte) account.accountId,
                                task.getId(),
                                account.getConnectionInfo().getEndpoint(),
                                account.displayName,
                                (short) account.kind,
                                account.username,
                                account.getPassword(),
                                TextUtils.isEmpty(account.email) ? null : account.email,
                                account.syncInterval,
                                TextUtils.isEmpty(account.syncKey) ? null : account.syncKey,
                                null,
                                null,
                                account.securityType,
                                account.ignoreCert,
                                ei
                        );
                    }
                } else {
                    // A details entry supplies its own address: keys 16 and 17 default to -1, and
                    // key 30 is read as a short (default 0) and narrowed to a byte.
                    Z7Logger.finest("Scheduler", "Sending login:" + Z7Service.maskCredentials(detailsEntry));
                    task.markWaiting();
                    int connType = detailsEntry.getInt(16, -1);
                    int loadBal = detailsEntry.getInt(17, -1);
                    byte connData = (byte) detailsEntry.getShort(30, (short) 0);
                    TransportAddress address = new TransportAddress(
                            connType,
                            loadBal,
                            connData
                    );
                    error = connector.sendLoginWithScope(
                            (byte) detailsEntry.getInt(54, 0),
                            task.getId(),
                            address,
                            detailsEntry
                    );
                }
            }

        } else if (cmd == SdTaskType.REMOVE_ACCOUNT_DATA) {
            Z7Logger.finest("Scheduler", "[Scheduler] remove account");
            // The account is set to status 5 before its data is deleted. OK is stored in param
            // 10003 directly, so the common tail will not overwrite it.
            account.setStatus((byte) 5);
            account.getServices().deleteAllData();
            task.setParam(10003, Result.OK);
        } else if (cmd == SdTaskType.LOGOUT) {
            // The account being logged out comes from param 2, not from the task's own account.
            Z7Account account2 = (Z7Account) task.getParam(2);

            if (! controller.getServerConfig().isRelayless()) {
                // The send result goes straight into param 10003 and the task is not marked
                // waiting, so dispatch completes it with that result.
                Result result = connector.sendRequestWithCallback(
                        (byte) account2.accountId,
                        new AccountRemoveObserver(account2),
                        task.getId(),
                        account2.getConnectionInfo().getEndpoint()
                );
                task.setParam(10003, result);
            } else {
                // Relayless mode only marks the account for removal locally.
                account2.markForRemoval();
                error = Result.OK;
            }
        } else if (cmd == SdTaskType.CHECK_FOR_UPGRADE) {
            checkForUpgrade(task);
        } else if (cmd == SdTaskType.DOWNLOAD_NEXT_UPGRADE_PIECE) {
            // The task waits only when the piece request succeeds. On failure it is completed at
            // once with the error.
            error = upgrader.requestPiece(task.getId(), resourceListener);
            if (Result.isSuccess(error)) {
                task.markWaiting();
            }
        } else if (cmd == SdTaskType.DOWNLOAD_MAIL_BODY) {
            if (task.getStatus() != TaskStatus.CANCELED) {
                Z7Logger.finest("Scheduler", "[Scheduler] Downloading mail body");
                // The task status is read again after startDownload, and the task is only marked
                // waiting if it has not been canceled by then. A successful start stores PENDING
                // as the outcome.
                error = SDDataTransfer.startDownload(task, queue);
                if (Result.isSuccess(error)) {
                    if (task.getStatus() != TaskStatus.CANCELED) {
                        task.markWaiting();
                    }
                    error = Result.PENDING;
                } else {
                    Z7Logger.info("Scheduler", "Mail chunk download failed, result; "
                            + error);
                }
            }

        } else if (cmd == SdTaskType.SEND_MARKETING_MAIL) {
            // The send result is ignored and the task waits for its reply. Param 4 is the request
            // string.
            connector.sendStringRequest(
                    (byte) 0,
                    task.getId(),
                    task.getString(4)
            );
            task.markWaiting();
        } else if (cmd == SdTaskType.PING_SEND_EMAIL_INVITE) {
            // Param 5 is passed before param 4 in the key/value request, and the send result is
            // ignored.
            connector.sendKeyValueRequest(
                    (byte) 0,
                    task.getId(),
                    task.getString(5),
                    task.getString(4)
            );
            task.markWaiting();
        } else if (cmd == SdTaskType.ATTACHMENT_DOWNLOAD_CHUNK) {
            // A canceled chunk task completes with CANCELED without sending. Otherwise param 3 is
            // the TransferService, param 1 the Chunk and param 2 the FeedEntry, and the task is
            // never marked waiting.
            if (task.getStatus() == TaskStatus.CANCELED) {
                error = Result.CANCELED;
            } else {
                TransferService transferService = (TransferService) task.getParam(3);
                Chunk chunk = (Chunk) task.getParam(1);
                error = transferService.requestDownloadChunk(
                        (FeedEntry) task.getParam(2),
                        chunk.offset,
                        chunk.size
                );
            }

        } else if (cmd == SdTaskType.ATTACHMENT_DOWNLOAD_INFO) {
            TransferService transferService = (TransferService) task.getParam(3);
            error = transferService.requestDownloadInfo(
                    (FeedEntry) task.getParam(2)
            );
            // As with the other info and cancel requests below, the task waits only when the
            // request was accepted; a refused request completes it at once with that result.
            if (Result.isSuccess(error)) {
                task.markWaiting();
            }

        } else if (cmd == SdTaskType.ATTACHMENT_DOWNLOAD_CANCEL) {
            TransferService transferService = (TransferService) task.getParam(3);
            error = transferService.requestDownloadCancel(
                    (FeedEntry) task.getParam(2)
            );
            if (Result.isSuccess(error)) {
                task.markWaiting();
            }

        }

        // SDDataTransfer upload requests
        else if (cmd == SdTaskType.ATTACHMENT_UPLOAD_CHUNK) {
            if (task.getStatus() == TaskStatus.CANCELED) {
                error = Result.CANCELED;
            } else if (account == null || account.endpointState == 1) {
                TransferService transferService = (TransferService) task.getParam(3);
                Chunk chunk = (Chunk) task.getParam(1);
                FeedEntry feedEntry = (FeedEntry) task.getParam(2);
                int dataReady = feedEntry.getInt(Z7Base.AN_DATA_READY, 0);

                error = transferService.requestUploadChunk(
                        feedEntry,
                        chunk.offset,
                        chunk.readBytes(),
                        dataReady,
                        false
                );
            } else {
                // Otherwise the task is resubmitted 3000 later and runTask returns 6 straight
                // away, skipping the common tail, so no outcome is stored. dispatch treats 6 like
                // any non-1 code.
                queue.submitAt(task, 3000);
                Z7Logger.finest("Scheduler", "account status not up. delay to submit " + task);
                return 6;
            }
        } else if (cmd == SdTaskType.ATTACHMENT_UPLOAD_INFO) {
            TransferService transferService = (TransferService) task.getParam(3);
            FeedEntry request = (FeedEntry) task.getParam(2);
            // Key AN_DATA_READY defaults to 0 and is passed along with the raw param 4.
            int dataReady = request.getInt(Z7Base.AN_DATA_READY, 0);
            error = transferService.requestUploadInfo(
                    request,
                    dataReady,
                    task.getParam(4)
            );
            if (Result.isSuccess(error)) {
                task.markWaiting();
            }

        } else if (cmd == SdTaskType.ATTACHMENT_UPLOAD_CANCEL) {
            TransferService transferService = (TransferService) task.getParam(3);
            error = transferService.requestUploadCancel(
                    (FeedEntry) task.getParam(2)
            );
            if (Result.isSuccess(error)) {
                task.markWaiting();
            }

        } else if (cmd == SdTaskType.CHECK_FOR_UPDATES) {
            // Param 10006 must be a Short, and part defaults to 0.
            short contentId = ((Short) task.getParam(10006)).shortValue();
            int part = task.getInt(2, 0);
            // Content id 0 (the client library's autosync) checks every data store of the account.
            account.getSyncScheduler().checkUpdates(account, contentId, part);

        } else if (cmd == SdTaskType.SYNC_SEND_PENDING_CHANGES) {
            MailSyncServiceInfo info = (MailSyncServiceInfo) task.getParam(2);
            // When the content handler is not ready, nothing is sent. Either way the scheduled send
            // has run, so the next local change schedules a new one.
            if (account.getServiceDataStore(info.getHandler().getDataType()).getServiceInfo().isReady()) {
                account.getServiceDataStore(info.getHandler().getDataType()).sendChanges(task.hasFlagTwo());
            }
            info.cancel();

        } else if (cmd == SdTaskType.CONTACT_SEARCH) {
            task.markWaiting();
            // Builds a query for the first 25 matches at offset 0, with an empty search string
            // when param 2 is missing and all three sort fields set to 0.
            String query = task.getString(2, "");

            FeedEntry sortField = new FeedEntry();
            sortField.put(Z7Base.AN_SORT_FIELDS_1, Integer.valueOf(0));
            sortField.put(Z7Base.AN_SORT_FIELDS_2, Integer.valueOf(0));
            sortField.put(Z7Base.AN_SORT_FIELDS_3, Integer.valueOf(0));

            FeedEntry cmdData = new FeedEntry();
            cmdData.put(Z7Base.AN_SEARCH_STRING, query);
            cmdData.put(Z7Base.AN_QUERY_FILTER, sortField);
            cmdData.put(Z7Base.AN_QUERY_COUNT, Integer.valueOf(25));
            cmdData.put(Z7Base.AN_QUERY_FLAG, Boolean.valueOf(true));
            cmdData.put(Z7Base.AN_QUERY_OFFSET, Integer.valueOf(0));

            // now set up the IAS channel properly
            String ias = account.getPassword();
            // The subscriber value is the account password, added only when it is non-empty and
            // push is enabled.
            if (null != ias && ias.length() != 0 && account.pushEnabled) {
                cmdData.put(Z7Base.AN_IAS_SUBSCRIBER, ias);
            } else if (cmdData.contains(Z7Base.AN_IAS_SUBSCRIBER)) {
                cmdData.remove(Z7Base.AN_IAS_SUBSCRIBER);
            }
            // The request carries the task id so the reply can be matched back. The task was
            // marked waiting above.
            Request request = new Request(
                    (short) 261,
                    (short) 0,
                    cmdData,
                    Integer.valueOf(task.getId())
            );

            account.getConnectionInfo().sendRequest(request, contactSearchListener);
        } else if (cmd == SdTaskType.PENDING_DELETE) {
            this.handlePendingDelete(task);

        } else if (cmd == SdTaskType.PENDING_ADD) {
            this.handlePendingAdd(task);

        } else if (cmd == SdTaskType.PENDING_CHANGE) {
            this.handlePendingChange(task);

        } else if (cmd == SdTaskType.PENDING_MOVE) {
            this.handlePendingMove(task);

        } else if (cmd == SdTaskType.PRUNE_DATA) {
            // A prune with an account resets only that account and is not rescheduled. Without an
            // account, every account is reset, the time is saved, and a new account-less prune is
            // queued.
            if (task.getAccount() != null) {
                task.getAccount().resetAllDataStores();
            } else {
                for (Z7Account account1 : (Collection<Z7Account>) accountRegistry.getAllAccounts()) {
                    account1.resetAllDataStores();
                }
                PreferencesFactory.getClientPreferences(context, controller.getConnectionId()).edit().putLong("prune_last_timestamp", System.currentTimeMillis()).commit();

                // Reschedule the prune data task
                SDTask pruneTask = new SDTask(SdTaskType.PRUNE_DATA, null);
                pruneTask.setReferenceId(task.getReferenceId());
                // 24 * 3600000 = 86,400,000, the same units submitAt uses for the 3000 upload
                // retry delay. The new task keeps the old task's reference id.
                queue.submitAt(pruneTask, 24 * 3600000);
            }

        } else if (cmd == SdTaskType.HANDLE_CONTACT_CHANGE) {
            if (account != null) {
                // Nothing is done when there is no account or the store at 258 is not a
                // ContactSyncStore. The outcome is OK either way.
                SyncDataStore dataStore = account.getServices().getClientStore((short) 258);
                if (dataStore != null && dataStore instanceof ContactSyncStore) {
                    ((ContactSyncStore) dataStore).syncDirtyContacts();
                }
            }
            error = Result.OK;
        } else if (cmd == SdTaskType.HANDLE_EVENT_CHANGES) {
            if (account != null) {
                // Same pattern for store 257 as a ClientCalendarSyncDataStore.
                SyncDataStore dataStore = account.getServices().getClientStore((short) 257);
                if (dataStore != null && dataStore instanceof ClientCalendarSyncDataStore) {
                    ((ClientCalendarSyncDataStore) dataStore).handleEventChanges();
                }
            }
            error = Result.OK;
        } else if (cmd == SdTaskType.HANDLE_CALENDAR_CHANGES) {
            if (account != null) {
                SyncDataStore dataStore = account.getServices().getClientStore((short) 257);
                if (dataStore != null && dataStore instanceof ClientCalendarSyncDataStore) {
                    ((ClientCalendarSyncDataStore) dataStore).handleCalendarChanges();
                }
            }
            error = Result.OK;
        } else if (cmd == SdTaskType.HANDLE_MEETING_REQUEST_ACTION) {
            if (account != null) {

                // Param 10008 must be a Long and is narrowed to an int mail id. Store 256 is cast
                // to MailSyncDataStore, and param 20000 holds the chosen action.
                int meetingId = ((Long) task.getParam(10008)).intValue();

                EmailData email = ((MailSyncDataStore) account.getServices().
                        getDataStore((short) 256)).getMail(meetingId);

                int action = task.getInt(20000);
                MeetingRequestData meetingRequest = email != null ? email.getMeetingRequest() : null;

                CalendarItem calendarItem = null;
                if (meetingRequest != null) {
                    calendarItem = meetingRequest.getMeetingRequest();
                }

                // The action is written to the meeting row first, in the Meetings content provider
                // under the meeting request's id. The calendar response follows only if a calendar
                // item exists.
                if (meetingRequest != null) {
                    meetingRequest.setStatus(action);

                    controller.getContext().getContentResolver().update(
                            ContentUris.withAppendedId(Meetings.meetingsUri, meetingRequest.getId()),
                            meetingRequest.toContentValues(),
                            null,
                            null
                    );
                }


                // if calendarItem was obtained trigger client calendar sync
                if (calendarItem != null) {
                    // Only a ClientCalendarSyncDataStore at 257 is asked to respond. With no such
                    // store, the row update above is the only effect.
                    SyncDataStore dataStore = account.getServices().getClientStore((short) 257);
                    if (dataStore != null && dataStore instanceof ClientCalendarSyncDataStore) {
                        ((ClientCalendarSyncDataStore) dataStore).respondToMeeting(action, calendarItem);
                    }
                }
            }
            error = Result.OK;
        } else if (cmd == SdTaskType.ROLL_LOGS) {
            Object contextObj = task.getParam(1);
            // Param 1 must be an Android Context. This local variable hides the context field
            // inside the block.
            if (contextObj instanceof Context) {
                Context context = (Context) contextObj;
                new LogFileHelper(context, controller.getServerConfig().getExternalLogPath()).prepareLogs();
            } else {
                Z7Logger.warning("Scheduler", "Not running task " + cmd + ". Task does not contain a valid context");
            }
        } else if (cmd == SdTaskType.ACTIVATE_SERVICE) {
            int type = task.getInt(10006);
            int subType = task.getInt(3, 0);
            boolean sync = task.getBoolean(4, false);
            if (account != null) {
                // Example: with param 3 missing, subType defaults to 0 and the service is
                // disabled. Only 1 activates and only 4 deactivates.
                if (subType == 1) {
                    account.activateService((short) type, sync);
                } else if (subType == 4) {
                    account.deactivateService((short) type, sync);
                } else {
                    account.disableService((short) type, sync);
                }
            }

        } else if (cmd == SdTaskType.PROCESS_SYNC_ITEM) {
            // Param 2 holds the content id, which picks the account's content handler; the task is
            // passed to it whole.
            short contentId = (short) task.getInt(2);
            if (account.isImAccount()) {
                Z7Logger.info("Scheduler", "[SyncTrack] " + contentId + " Process_Sync_Item " + task);
            }
            SyncContentHandler contentManager = account.getServiceDataStore(contentId);
            contentManager.processItem(task);

        } else if (cmd == SdTaskType.START_PROCESS_SYNC_DATA) {
            short contentId = (short) task.getInt(2);
            if (account.isImAccount()) {
                Z7Logger.info("Scheduler", "[SyncTrack] " + contentId + " Start_Sync " + task);
            }
            // Param 3 is the payload, param 5 the raw bytes and param 6 the sync status. These are
            // the same slots finishSync reads.
            SyncContentHandler contentManager = account.getServiceDataStore(contentId);
            Object payload = task.getParam(3);
            byte[] data = (byte[]) task.getParam(5);
            int syncStatus = task.getInt(6);

            boolean finishing = false;
            try {
                Result response = contentManager.processWholeSyncPackage(payload, data, syncStatus, task);
                // PENDING means the package is not done yet: the account goes to status 7 and
                // finishSync is left for a later END_PROCESS_SYNC_DATA task.
                if (response == Result.PENDING) {
                    account.setStatus((byte) 7);
                } else {
                    // Set before finishSync runs, so an exception thrown from inside finishSync
                    // does not make the catch block run it a second time.
                    finishing = true;
                    finishSync(account, task);
                }
            } catch (Exception ex) {
                // A processing exception is logged and becomes the task result. The finish step
                // still runs unless it was already started.
                Z7Logger.severe("Scheduler", "Error in processing Sync package for " + account.nickname, ex);
                error = Failure.fromException(ex).getResult();
                if (!finishing) {
                    finishSync(account, task);
                }
            }

        } else if (cmd == SdTaskType.END_PROCESS_SYNC_DATA) {
            finishSync(account, task);
            
        } else if (cmd == SdTaskType.NOTIFY_UPLOAD_OBSERVERS_UPLOADED) {
            Z7Logger.finest("Scheduler", "Notifying upload observers");
            // Param 5 is the observer list and param 4 must be a Boolean. Every observer is called
            // in list order on this thread, and one that throws stops the rest.
            List observers = (List) task.getParam(5);
            Object attId = task.getParam(1);
            int resultCode = task.getInt(2);
            int offset = task.getInt(3);
            boolean complete = ((Boolean) task.getParam(4)).booleanValue();

            for (int i = 0; i < observers.size(); ++i) {
                UploadListener observer = (UploadListener) observers.get(i);
                observer.onChunkProgress(attId, resultCode, offset, complete);
            }
            
        } else if (cmd == SdTaskType.NOTIFY_DOWNLOAD_OBSERVERS_DOWNLOADED) {
            Z7Logger.finest("Scheduler", "Notifying download observers");
            // Same layout as the upload notice, with the chunk bytes read from param 6.
            List observers = (List) task.getParam(5);
            Object attId = task.getParam(1);
            int resultCode = task.getInt(2);
            int offset = task.getInt(3);
            byte[] data = task.getBytes(6);
            boolean complete = ((Boolean) task.getParam(4)).booleanValue();

            for (int i = 0; i < observers.size(); ++i) {
                ChunkDownloadListener observer = (ChunkDownloadListener) observers.get(i);
                observer.onChunkDownloaded(attId, resultCode, data, offset, complete);
            }

        } else if (cmd == SdTaskType.PING_REGISTER) {
            task.markWaiting();
            FeedEntry userData = task.getFeedEntry(1);

            // Registration goes out through the login-with-scope call, using the account's current
            // endpoint and the user data in param 1.
            TransportAddress address = account.getConnectionInfo().getEndpoint();
            error = connector.sendLoginWithScope(
                    (byte) account.accountId,
                    task.getId(),
                    address,
                    userData
            );
        } else if (cmd == SdTaskType.PING_UNREGISTER) {
            task.markWaiting();
            FeedEntry userData = task.getFeedEntry(1);

            // Unregistration is a plain request (4, 3) carrying the task id, answered through
            // pollListener.
            account.getConnectionInfo().sendRequest(new Request(
                    (short) 4,
                    (short) 3,
                    userData,
                    task.getId()
            ), pollListener);
        } else if (easTaskTypes.contains(cmd)) {
            error = waitEasTask(task);
        } else if (iasTaskTypes.contains(cmd)) {
            error = runCustomTask(task);
        } else if (cmd == SdTaskType.RUNNABLE_TASK ||
                cmd == SdTaskType.REPORT_TRANSFER) {
            // A missing runnable leaves the outcome OK. An exception from the runnable is caught
            // here and becomes FAILED, so it never reaches dispatch's catch.
            Runnable taskRunnable = (Runnable) task.getParam(1);
            if (taskRunnable != null) {
                try {
                	taskRunnable.run();
                } catch (Exception e) {
                    error = Result.FAILED;
                    Z7Logger.severe("Scheduler", "Exception when executing runnable task", e);
                }
            }
        } else if (cmd == SdTaskType.ATTACHMENT_DOWNLOAD) {
            AttachmentDownloadTask.handleAttachmentDownload(controller, task);
        } else {
            Z7Logger.warning("Scheduler", "unhandled task: " + task.getType());
        }

        ClientConnectionManager conn = controller.getConnectionManager();

        // A connection error from any branch makes the connection manager schedule a disconnect so
        // the socket can be reset.
        if (Result.CONNECTION_ERROR.equals(error)) {
            Z7Logger.warning("Scheduler", "Attempting to reset socket...");
            conn.scheduleDisconnect(false);
        }

        // An outcome a branch already stored (LOGOUT, REMOVE_ACCOUNT_DATA) is kept. Only an empty
        // slot gets the branch's error value.
        if (null == task.getParam(10003)) {
            task.setParam(10003, error);
        }
        // Every branch reaches here, so unhandled types and failed sync packages still return
        // 1 and complete the task.
        return 1;
    }

    /**
     * Returns UNSUPPORTED for a task that is not an EasTask. Otherwise it marks the task waiting
     * before executing it, so dispatch never completes an EAS task itself; the task finishes its
     * own work after execute returns.
     */
    private Result waitEasTask(SDTask task) {
        Result error;
        try {
        	if (!(task instanceof EasTask)) {
        	    error = Result.UNSUPPORTED;
        	} else {
        	    Z7Logger.fine("Scheduler", "+++++++++++++++++++++++ EAS task marked as waiting: " + task.getClass().getName() + ", " + task.hashCode());
                task.markWaiting();
                EasTask easTask = (EasTask) task;
                EasAccount account = easTask.getEasAccount();
                // Despite its name, waitForResult only decides whether a policy download is
                // scheduled first. It is false for policy download and acknowledge tasks, and for
                // a provisioning task that carries a sync request.
                boolean waitForResult = !(easTask instanceof DownloadPoliciesTask)
                		&& !(easTask instanceof AcknowledgePoliciesTask);
                if (easTask instanceof ProvisioningTask &&
                		   ((ProvisioningTask)easTask).getSyncRequest() != null)
                	waitForResult = false;
                // For any other EAS task on an account that is not policy compliant, a policy
                // download is scheduled before the task itself executes.
                if (waitForResult && !(account.isPolicyCompliant())) {
	                account.getSyncHandler().scheduleDownloadPolicies(null);
                }
                easTask.execute();
                Z7Logger.fine("Scheduler", "+++++++++++++++++++++++ EAS task execute method finished. waiting for result: " + task.getClass().getName() + ", " + task.hashCode());
                error = Result.OK;
        	}
        } catch (ActiveSyncException ex) {
            ((EasTask) task).onError(ex);
            error = Result.FAILED;
        }
        return error;
	}

	/**
	 * The cast throws for any task that is not a PollingTask, and dispatch's catch then completes
	 * the task with that failure.
	 */
	private Result runCustomTask(SDTask task) {
		PollingTask pollingTask = (PollingTask) task;
		pollingTask.execute();
		return Result.OK;
	}

    /**
     * Check whether this task can be run. When upgrades are forced, only upgrade-related
     * tasks can be executed.
     *
     * @param task a task to check
     * @return {@code true} if the task can be run, {@code false} otherwise
     */
    private boolean canRunTask(SDTask task) {
        boolean result = true;

        if (upgradeState != null) {
            // Latest upgrade type 0 is read as a forced upgrade. With no upgrade preferences at
            // all, every task may run.
            if (upgradeState.getLatestType() == 0
                    && !task.isUpgradeTask()) {
                Z7Logger.info("Scheduler", "Not executing task because forced upgrade is available");
                // Stored here so that runTask's early return still completes the task as CANCELED.
                task.setParam(10003, Result.CANCELED);
                result = false;
            }
        }
        return result;
    }


    private void finishSync(Z7Account account, SDTask task) {
        // Reads the same params START_PROCESS_SYNC_DATA uses: 2 content id, 3 payload, 4 header, 6
        // sync status.
        short contentAndService = (short) task.getInt(2);
        SyncContentHandler contentManager = account.getServiceDataStore(contentAndService);
        Object payload = task.getParam(3);
        PacketHeader header = (PacketHeader) task.getParam(4);
        int status = task.getInt(6);

        byte accountId = (byte) account.accountId;
        // After the last package of a sync the account moves to sync state 3.
        if (contentManager.first) {
            account.setStatus((byte) 3);
        }

        if (account.isImAccount()) {
            // For IM accounts, releasing the pending queue and taking its next task happen under
            // one lock on the queue. The next task is submitted after a delay of 5.
            SyncPriorityQueue pendingTxQueue = controller.getTaskExecutor().getSettingsMediator();
            synchronized (pendingTxQueue) {
                // retrieve the next item from pending tx queue
                pendingTxQueue.release();
                Z7Logger.info("Scheduler", "[SyncTrack] " + contentAndService + " End_Sync" + task);
                SDTask nTask = pendingTxQueue.take();
                if (null != nTask) {
                    queue.submitAt(nTask, 5);
                }
            }
        }

        // Only sync status 1 sends the payload back over the account's connection.
        if (status == 1) {
            account.getConnectionInfo().sendPayload(payload);
        }

        Z7Logger.finest("Scheduler", "Sync package processing STATUS_DONE for " + account.accountName);

        boolean needStartPing = false;

        if (null != contentManager.getDeliveryLog() &&
                contentManager.getDeliveryLog().hasChangeState((short) 0, 1)) {
        }

        // A delivery log change in state 2 for id 0 sets needStartPing, which suppresses both the
        // settings reset and the warning below.
        if (null != contentManager.getDeliveryLog() &&
                contentManager.getDeliveryLog().hasChangeState((short) 0, 2)) {
            needStartPing = true;
        }

        SettingSink settings = account.getSettingsMediator((short) 258);
        // Example: content 258 finishing with status 3, setting (0, 4) true and no ping needed, so
        // the setting is set to false and that single sink is queued for a settings sync.
        if (contentAndService == 258 &&
                status == 3 &&
                ((Boolean) settings.getValue(0, 4, false))
                && true != needStartPing) {
            settings.putValue(0, 4, Boolean.valueOf(false), false);

            Vector<SettingSink> sinks = new Vector<SettingSink>(1);
            sinks.addElement(settings);
            controller.getTaskExecutor().submitSettingSync(sinks);
        }

        // Only content 256 records the sync time. REFRESH_DATA zeroes the same field.
        if (contentAndService == 256) {
            account.lastSyncTime = System.currentTimeMillis();
        }

        notifyNewSync(account, contentAndService);

        // Endpoint state 1 is what lets deferred ATTACHMENT_UPLOAD_CHUNK tasks send their chunks.
        account.setEndpointState((byte) 1);

        if (status == 3 && true != needStartPing) {
            Z7Logger.warning("Scheduler", "submitPendingTxTask ???");
        }
    }

    /**
     * Does nothing when the account has no data store for the id. Otherwise it unpauses a paused
     * store and, for a FeedSyncDataStore, reports that the package was processed.
     */
    public void notifyNewSync(Z7Account account, int contentId) {
        Z7Logger.fine("Scheduler", "notifyNewSync A:" + account + " id:" + contentId + "  :" + (int) account.status);
        SyncDataStore dataStore = account.getServices().getDataStore((short) contentId);
        if (dataStore == null) return;

        if (dataStore.isPaused()) {
            dataStore.setPaused(false);
        }

        if (dataStore instanceof FeedSyncDataStore) {
            ((FeedSyncDataStore) dataStore).sendPackageProcessed();
        }
    }


    /**
     * The task is marked waiting whatever the send does, so only the reply can complete it.
     */
    private void checkForUpgrade(SDTask task) {
        upgrader.sendUpgradeCheck(task.getId(),
                task.getBoolean(1, false),
                resourceListener);
        task.markWaiting();
    }

    /**
     * Only content 256 is handled; param 10016 is the list of mail ids to delete. Any other id is
     * logged and the task completes with OK.
     */
    protected void handlePendingDelete(SDTask task) {
        Z7Account account = task.getAccount();
        short contentId = (short) task.getInt(10006);
        if (256 == contentId) {
            List<Z7EmailId> mailItemsList = (List<Z7EmailId>) task.getParam(10016);
            account.deleteEmails(mailItemsList);
        } else {
            Z7Logger.severe("Scheduler", "Unexpected content id " + contentId + ", only email supported");
        }
    }

    /**
     * Content 256 saves the new mail with cloud id 10008. Any other id throws, and dispatch
     * completes the task with that failure.
     */
    protected void handlePendingAdd(SDTask task) {
        Z7Account account = task.getAccount();
        short contentId = task.getShort(10006, (short) 0);
        int cloudId = task.getInt(10008);
        SyncDataStore dataStore = account.getServices().getDataStore(contentId);

        switch (contentId) {
            case 256:
                ((MailSyncDataStore) dataStore).saveNewMail(cloudId);
                break;
            default:
                throw new IllegalArgumentException("add item for " + contentId + " not supported here.");
        }
    }

    /**
     * Marks the mails in param 10016 read, or unread when param 20000 is false; the flag defaults
     * to true.
     */
    protected void handlePendingChange(SDTask task) {
        Z7Account account = task.getAccount();
        task.getShort(10006, (short) 0);

        account.markEmailsRead((List) task.getParam(10016), task.getBoolean(20000, true));
    }


    /**
     * Param 10008 must be a Long, and params 10007 and 10013 hold the source and destination
     * folders.
     */
    protected void handlePendingMove(SDTask task) {
        short contentId = task.getShort(10006, (short) 0);
        if (contentId != 256) {
            Z7Logger.severe("Scheduler", "Move for unexpected content id " + contentId);
            return;
        }

        int cloudId = ((Long) task.getParam(10008)).intValue();
        int sourceFolderId = task.getInt(10007);
        int destFolderId = task.getInt(10013);
        Z7Account account = task.getAccount();

        AccountDataCache dataStore = account.getServices();
        MailSyncDataStore mailStore = (MailSyncDataStore) dataStore.getDataStore(contentId);

        // get map item
        SyncItemIdentifier itemId = new SyncItemIdentifier(
                cloudId,
                sourceFolderId,
                -1,
                contentId,
                account.getAccountId()
        );
        // The map item is looked up with the source folder before moveEmails runs. The move still
        // happens when the lookup fails; only the change notification is skipped.
        final SyncMapItem mapItem = mailStore.getSyncMapItem(itemId);

        mailStore.moveEmails(Collections.singletonList(new Z7EmailId(account.getAccountId(), sourceFolderId, cloudId)), destFolderId);

        if (mapItem == null) {
            Z7Logger.info("Scheduler", "Failed to get sync map item for item " + cloudId + ", folder " + sourceFolderId);
            return;
        }

        EmailData mail = mailStore.getMail(cloudId);
        if (mail == null) {
            Z7Logger.severe("Scheduler", "Failed to get mail " + cloudId);
            return;
        }

        // The change notice pairs the mail's unread flag with the destination folder and that
        // folder's special id.
        final BooleanIntKey originalItem = new BooleanIntKey(mail.isUnread(), destFolderId);
        final FolderIdentifier originalFolder = new FolderIdentifier(
                destFolderId,
                mailStore.getFolderSpecialId(destFolderId)
        );
        dataStore.onItemChanged(mapItem, originalItem, originalFolder);
    }

    /**
     * Matches a send outcome to its task by request id, which must be an Integer; a null id or an
     * id with no task left is ignored. Example: a TIMEOUT with finish false still completes the
     * task with FAILED, while OK with finish false leaves it waiting.
     */
    final void onRequestResult(final Object requestId, final SendResult sendResult, final boolean finish) {
        if (requestId == null) {
            return;
        }
        SDTask task = queue.getTask(((Integer) requestId).intValue());
        if (task != null) {
            Result e = Result.OK;
            ErrorCode error = toError(sendResult);
            if (error != null) {
                // The failure is stored in param 10009, and the task completes even with finish
                // false, because no reply follows a failed send.
                task.setParam(10009, new Failure(error));
                e = Result.FAILED;
            }
            if (finish || error != null) {
                queue.complete(task, e);
            }
        }
    }

    /**
     * FAILED and TIMEOUT map to error codes. Every other SendResult gives null, which
     * onRequestResult treats as success.
     */
    private ErrorCode toError(SendResult sendResult) {
        ErrorCode error = null;
        switch (sendResult)
        {
        case FAILED:
            error = ErrorCode.FAILED;
            break;
        case TIMEOUT:
            error = ErrorCode.TIMEOUT;
            break;
        }
        return error;
    }
}
