/*
 * Executes queued SDTask objects. process hands each task to doRun, which dispatches on the task
 * type to provisioning requests, upgrade and attachment transfers, sync-package processing, EAS
 * and IAS tasks or local account housekeeping. process then turns the returned run action into
 * removal or completion through the TaskManager. Arguments and outcomes travel in each task's
 * numbered slots: slot 10003 holds the result that process passes to doDone, and slot 10009 holds
 * response or error data. Many branches mark the task waiting, so process leaves completion to a
 * reply or to the transport observers at the end of the class. Only tasks with status NONE run,
 * and while the upgrade configuration reports type 0 only upgrade tasks do.
 */
package com.pelvitec.Z7.service.task;

import android.content.ContentUris;
import android.content.Context;
import android.text.TextUtils;

import com.pelvitec.Z7.common.UnsharedCommon;
import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.resources.ResourceId;
import com.pelvitec.Z7.service.Z7LogFileHelper;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.attachment.Z7DownloadAttachmentTask;
import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.ias.task.Z7IasTask;
import com.pelvitec.Z7.service.eas.task.Z7AcknowledgePoliciesTask;
import com.pelvitec.Z7.service.eas.task.Z7DownloadPoliciesTask;
import com.pelvitec.Z7.service.eas.task.Z7EasProvisioningTask;
import com.pelvitec.Z7.service.eas.task.Z7EasTask;
import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.persistence.Z7ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.persistence.Z7ClientContactSyncDataStore;
import com.pelvitec.Z7.service.persistence.Z7ClientFeedSyncDataStore;
import com.pelvitec.Z7.service.persistence.Z7ClientMailSyncDataStore;
import com.pelvitec.Z7.service.persistence.Z7ClientService;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.Z7.service.settings.UpgradeConfiguration;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.task.SDTask.Status;
import com.pelvitec.Z7.service.task.SDTask.Type;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.ClientCoreProvisioningContentHandler;
import com.pelvitec.client.SDResourceContentHandler;
import com.pelvitec.client.SDUpgradeContentHandler;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.client.connection.Z7ClientConnectionManager;
import com.pelvitec.client.endpoint.EndpointDataTransferListener;
import com.pelvitec.client.endpoint.EndpointDataTransferListener.Result;
import com.pelvitec.client.endpoint.Packet;
import com.pelvitec.datatransfer.Chunk;
import com.pelvitec.datatransfer.SDDataTransfer;
import com.pelvitec.datatransfer.Z7DataTransferDownloadObserver;
import com.pelvitec.datatransfer.Z7DataTransferUploadObserver;
import com.pelvitec.datatransfer.Z7SimpleDataTransferService;
import com.pelvitec.eas.EasException;
import com.pelvitec.setting.Z7AccountSettingsMediator;
import com.pelvitec.setting.Z7SettingsMediator;
import com.pelvitec.sync.SDSyncContentHandlerImpl;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.SDSyncServiceInfo;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7ClientMailChangeKey;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7SyncContentHandler;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.sync.pim.Z7EmailData;
import com.pelvitec.sync.pim.Z7MeetingRequestData;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Shared state is limited to collaborators taken from the ConnectionContext and the observer
 * fields below. Everything specific to one task is read from, and written back into, that task's
 * slots.
 */
public class Scheduler implements TaskProcessor
{
    protected static final String TAG = "Scheduler";

    /**
     * Reads the task manager, Android context, wakelock owner and upgrade configuration from the
     * connection context once, at construction. A null Android context is only logged, although
     * m_androidContext is later used by the global PRUNE_DATA branch.
     */
    public Scheduler(final ConnectionContext context, final SystemDataCache cache, final ClientCoreProvisioningContentHandler provisioningContentHandler, final SDUpgradeContentHandler upgradeContentHandler)
    {
        m_context = context;

        m_taskManager = m_context.getTaskManager();
        m_provisioningContentHandler = provisioningContentHandler;
        m_upgradeContentHandler = upgradeContentHandler;
        m_cache = cache;
        m_androidContext = m_context.getContext();
        if (m_androidContext == null)
            Z7Logger.w(TAG, "Context not set in Scheduler.");

        mWakelockOwner = m_context.getWakelockOwner();
        upgradeConfiguration = m_context.getUpgradeConfiguration();
    }

    /**
     * Turns a run action into a label for the log line in process; RUN_ACTION_POSTPONE and any
     * other unlisted value come out as RUN_ACTION_UNKNOWN.
     */
    private String runActionString(int action)
    {
        String actionStr = "";

        switch (action)
        {
            case RUN_ACTION_DONE:
                actionStr = "RUN_ACTION_DONE";
                break;
            case RUN_ACTION_CANCEL:
                actionStr = "RUN_ACTION_CANCEL";
                break;
            case RUN_ACTION_RESCHEDULER:
                actionStr = "RUN_ACTION_RESCHEDULER";
                break;
            default:
                actionStr = "RUN_ACTION_UNKNOWN";
                break;
        }
        return actionStr;
    }

    /**
     * Runs one task and settles it with the task manager according to doRun's run action. Any
     * exception from doRun is converted with Z7Error.asZ7Error and reported through doDone, so a
     * failing task still completes. The method returns true whatever the outcome.
     */
    @Override
    public boolean process(final SDTask task)
    {
        Z7Logger.d(TAG, "processing task #" + task.getToken());
        Z7Logger.v(TAG, m_taskManager.dump());

        Z7Result result = Z7Result.Z7_OK;
        Z7Error err = null;

        try
        {
            Z7Logger.i(TAG, "executing task " + task);
            // doRun may have marked the task waiting; the log line and the DONE branch below both
            // read that flag after doRun returns.
            int runAction = doRun(task);
            Z7Logger.i(TAG, "task " + task + " execution succeeded: (" + runActionString(runAction) + ") " + (task.isWaiting() ? "waiting for callback" : "removing"));


            switch (runAction)
            {
                // A task that was not in status NONE is removed through removeTask rather than
                // completed through doDone.
                case RUN_ACTION_CANCEL:
                    m_taskManager.removeTask(task);
                    return true;

                case RUN_ACTION_DONE:
                    // A waiting task still has a request in flight and is completed later by a
                    // reply handler or by the observers in this class, so calling doDone here
                    // would finish it before its outcome is known.
                    if (!task.isWaiting())
                    {
                        // Get the result from the task
                        Object resultObj = task.get(10003);
                        // Example: REMOVE_ACCOUNT_DATA stores Z7_OK in slot 10003 and doDone
                        // receives Z7_OK. A Z7Error in the slot is reduced to its result code, and
                        // anything else, including null, leaves Z7_OK.
                        result = Z7Result.Z7_OK;
                        if (resultObj instanceof Z7Result)
                            result = (Z7Result)resultObj;
                        else if (resultObj instanceof Z7Error)
                            result = ((Z7Error)resultObj).getResultCode();

                        m_taskManager.doDone(task, result);
                    }
                    break;

                // Reached by RUN_ACTION_RESCHEDULER, where doRun has already handed the same task
                // to submitTaskDelayed, and by any other value.
                default:
                    m_taskManager.removeTask(task);
            }
        }
        catch (Exception ex)
        {
            // Exceptions land here and complete the task with the error's result code, even if
            // doRun had already marked it waiting. Examples are the IllegalArgumentException from
            // pendingAdd, or a ClassCastException from a slot holding the wrong type.
            Z7Logger.e(TAG, "task " + task + " execution failed ", ex);

            err = Z7Error.asZ7Error(ex);
            result = err.getResultCode();

            m_taskManager.doDone(task, result);
        }

        return true;
    }

    /**
     * Executes the work for one task type and returns a RUN_ACTION_* value for process. Each
     * branch reads its arguments from task slots and sets result. After the chain, a socket send
     * failure schedules a disconnect, and result is stored in slot 10003 unless something was
     * already put there.
     */
    protected int doRun(final SDTask task) throws Exception
    {
        final SDTask.Type type = task.getType();
        Z7Result result = Z7Result.Z7_OK;

        SDTask.Status status = task.getStatus();
        // Only a task in status NONE is executed; any other status ends with RUN_ACTION_CANCEL,
        // which makes process remove it.
        if (status != SDTask.Status.NONE)
        {
            Z7Logger.w(TAG, "task should not be executed with status " + status);
            return RUN_ACTION_CANCEL;
        }
        // canRunTask has already stored Z7_E_CANCELED in slot 10003, so returning DONE lets
        // process report that result through doDone.
        if (!canRunTask(task))
        {
            Z7Logger.i(TAG, "cannot run task " + task);
            return RUN_ACTION_DONE;
        }

        // May be null. Several branches test for that, while others, such as REFRESH_DATA,
        // NACK_DETAILS and the sync-processing types, dereference it directly and so need an
        // account attached to the task.
        Z7Account account = task.getAccount();

        if (type == SDTask.Type.SETTING_SYNC)
        {
            // Slot 1 must hold a Vector of settings mediators. Each one is committed in vector
            // order, and an element of neither mediator type is only logged.
            Vector<Z7SettingsMediator> mediators = (Vector<Z7SettingsMediator>)task.get(1);

            Enumeration<Z7SettingsMediator> elements = mediators.elements();
            while (elements.hasMoreElements())
            {
                Object Mediator = elements.nextElement();

                if (Mediator instanceof Z7AccountSettingsMediator)
                {
                    ((Z7AccountSettingsMediator)Mediator).commit();
                }
                else if (Mediator instanceof Z7SettingsMediator)
                {
                    ((Z7SettingsMediator)Mediator).commit();
                }
                else
                {
                    Z7Logger.w(TAG, "Unidentified mediator type " + Mediator);
                }
            }
        }
        else if (type == SDTask.Type.LOG_SYSTEM_INFORMATION)
        {
            // While UnsharedCommon.hasAccount reports no account, nothing is logged or submitted.
            // Otherwise the system description is logged and submitLogSystemInfoTask is called on
            // the task executor.
            if (UnsharedCommon.hasAccount(m_context.getContext()))
            {
                String infoString = m_context.generateBasicSystemInfoDescription();
                Z7Logger.i(TAG, infoString);
                m_context.getTaskExecutor().submitLogSystemInfoTask();
            }
        }
        else if (type == Type.REQUEST_RESOURCE_INFO)
        {
            SDResourceContentHandler resHandler = (SDResourceContentHandler)task.get(1);
            List<ResourceId> resourceIds = (List<ResourceId>)task.get(2);
            // The task is marked waiting before the request is sent, so process skips doDone. A
            // failure or timeout then completes it through mTransportDeliveryObserver.
            task.doWait();
            result = resHandler.sendResourceInfoRequest(task.getToken(), resourceIds, mTransportDeliveryObserver);
        }
        else if (type == Type.REQUEST_RESOURCE_DATA)
        {
            // Same shape as REQUEST_RESOURCE_INFO: slot 1 is the resource handler and slot 2 the
            // resource id list.
            SDResourceContentHandler resHandler = (SDResourceContentHandler)task.get(1);
            List<ResourceId> resourceIds = (List<ResourceId>)task.get(2);
            task.doWait();

            result = resHandler.sendResourceDataRequest(task.getToken(), resourceIds, mTransportDeliveryObserver);

        }
        else if (type == Type.REFRESH_DATA)
        {
            for (Z7SyncContentHandler sch : account.getSyncContentHandlers())
            {
                // Every sync content handler of the account is asked for a full item refresh. The
                // individual results are only logged and do not affect the task result.
                Z7Result fullRefresRes = sch.requestFullItemRefresh();
                Z7Logger.v(TAG, "Full refresh " + fullRefresRes);
            }
            // finishSyncDataProcessing sets m_lastSync back to the current time after a sync for
            // content id 256 finishes.
            account.m_lastSync = 0;
        }
        else if (type == SDTask.Type.SEND_UPDATE_PROFILE)
        {
            // Slot 1 may supply its own delivery observer; without one the class-wide
            // mTransportDeliveryObserver is used. No doWait is called, so process completes the
            // task at once with the send result.
            Z7TransportDeliveryObserver obs = (Z7TransportDeliveryObserver)task.get(1);
            if (obs == null)
                obs = mTransportDeliveryObserver;
            if (account != null) {
                result = m_provisioningContentHandler.sendUpdateProfile((byte)account.getAccountId(), obs, task.getToken(), account.getConnection().getAddress(), m_context.getTransportSettings().getProfile());
            } else {
                // Without an account, the profile update goes out with account id 0 and a null
                // address.
                result = m_provisioningContentHandler.sendUpdateProfile((byte)0, obs, task.getToken(), null, m_context.getTransportSettings().getProfile());
            }
        }
        else if (type == SDTask.Type.GET_AVAILABLE_CONNECTORS)
        {
            // Slot 1 holds the connector list, and slot 2 says whether a VPN is supplied (false
            // when absent). The request uses account id 0 and a null address, so it needs no
            // account.
            task.doWait();
            List<Integer> connectors = task.getList(1);
            boolean vpnSupplied = task.getBoolean(2, false);
            Z7Logger.v(TAG, "doRun. GET_AVAILABLE_CONNECTORS " + connectors + " " + vpnSupplied);
            result = m_provisioningContentHandler.sendGetAvailableConnectors((byte)0, task.getToken(), null, connectors, vpnSupplied);
            Z7Logger.v(TAG, "doRun. GET_AVAILABLE_CONNECTORS " + result);
        }
        else if (type == SDTask.Type.GET_MIGRATION_INFORMATION)
        {
            task.doWait();
            // Slots 1 and 2 carry the two strings sent as msisdn and imsi, again with account id
            // 0.
            String msisdn = task.getString(1);
            String imsi = task.getString(2);
            result = m_provisioningContentHandler.sendGetMigrationInfo((byte)0, task.getToken(), msisdn, imsi);
        }
        else if (type == SDTask.Type.TIMEOUT)
        {
            // A TIMEOUT task points at another task through its reference id, and that task is
            // timed out with a send-timeout error. A reference to its own token is ignored, and
            // the TIMEOUT task itself completes with Z7_OK.
            Z7Error err = new Z7Error(Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT, Z7Result.Z7_E_TIMEOUT);
            Integer token = task.getReferenceId();
            if (token != task.getToken())
                m_taskManager.timeout(token, err);
        }
        else if (type == SDTask.Type.ADD_ISP_SERVER)
        {
            // Slot 1 is the connector map, and key 54 supplies the account id byte (0 when
            // missing). The send result is not assigned, so the task's result stays Z7_OK while it
            // waits.
            IntArrayMap connector = task.getIntArrayMap(1);
            task.doWait();
            m_provisioningContentHandler.sendAddIspServer((byte)connector.getInt(54, 0), task.getToken(), connector);
        }
        else if (type == SDTask.Type.LOOKUP_SERVICE)
        {
            // In relayless mode no lookup is sent, and without doWait the task completes
            // immediately with Z7_OK.
            if (!m_context.getServerSettings().isRelayless())
            {
                IntArrayMap connector = task.getIntArrayMap(1);
                task.doWait();
                // The lookup reads key 10 of the connector as a short (1 when absent) and key 22
                // as a string.
                result = m_provisioningContentHandler.sendLookupService((byte)connector.getInt(54, 0),
                                                                        task.getToken(),
                                                                        connector.getShort(10, (short)1),
                                                                        connector.getString(22));
            }
        }
        else if (type == SDTask.Type.NACK_DETAILS)
        {
            task.doWait();
            // Slot 1 must hold a Byte, passed as the code whose details are requested. The account
            // supplies the id byte and the transport address.
            result = m_provisioningContentHandler.sendGetNackCodeDetails((byte)account.m_id, task.getToken(), account.getConnection().getAddress(), (Byte)task.get(1));
        }
        else if (type == SDTask.Type.REGISTER_ENDPOINT)
        {
            if (!m_context.getServerSettings().isRelayless())
            {
                task.doWait();
                IntArrayMap connector = task.getIntArrayMap(1);
                // Keys 16 and 17 of the connector give the client and host ids (-1 when missing),
                // and the plug id is fixed at 0 for registration.
                int clientId = connector.getInt(16,-1);
                int hostId = connector.getInt(17,-1);
                Z7TransportAddress address = new Z7TransportAddress(clientId, hostId, (byte)0);
                result = m_provisioningContentHandler.sendRegisterEndpoint((byte)connector.getInt(54, 0), task.getToken(), address);
            }
        }
        else if (type == SDTask.Type.LOGIN)
        {
            // Login has three paths: a relayless simulation, an account-field login when slot 1
            // has no connector, and a connector-driven login.
            if(m_context.getServerSettings().isRelayless()) {
                //In relayless mode no login request is sent to the Server. Just simulate a response
                result = Z7Result.Z7_OK;
                // The simulated outcome is a three-element array of false, null and null in slot
                // 10009, and the account gets a default-constructed transport address. Without
                // doWait, process completes the task with Z7_OK.
                task.put(10009, new Object[] { false, null, null });
                Z7TransportAddress address = new Z7TransportAddress();
                account.setEndpointAddress(address);
            } else {
                IntArrayMap connector = task.getIntArrayMap(1);
                if (connector == null)
                {
                    // An EAS account with IAS disabled gets the same simulated outcome, and no
                    // request is sent.
                    if (account instanceof EASAccount && !m_context.getServerSettings().isIASEnabled()) {
                        result = Z7Result.Z7_OK;
                        task.put(10009, new Object[] { false, null, null });
                    } else {
                        task.doWait();
                        // Slot 1 must hold a Boolean here. A missing value fails unboxing, which
                        // process catches and reports through doDone.
                        final boolean isResetConnection = (Boolean)task.get(1);
                        // Empty email and URL strings are sent as null. The remaining login fields
                        // come straight from the account, including its stored password.
                        result = m_provisioningContentHandler.sendLogin((byte)account.m_id, task.getToken(), account.getConnection().getAddress(), account.m_enterprise, (short)account.m_scope, account.m_username, account.getPassword(), (TextUtils.isEmpty(account.m_email)) ? null : account.m_email, account.m_ispServerId,
                                (TextUtils.isEmpty(account.m_url)) ? null : account.m_url, null, null, account.m_mode, account.m_doCerts, isResetConnection);
                    }
                }
                else
                {
                    Z7Logger.v(TAG, "Sending login:" + Z7Service.connectorToString(connector));
                    task.doWait();
                    int clientId = connector.getInt(16,-1);
                    int hostId = connector.getInt(17,-1);
                    // Example: a connector with key 16 = 5, key 17 = 9 and no key 30 yields the
                    // address (5, 9, 0), while key 54 selects the account id byte.
                    byte plugId = (byte)connector.getShort(30,(short)0);
                    Z7TransportAddress address = new Z7TransportAddress(clientId, hostId, plugId);
        
                    result = m_provisioningContentHandler.sendLogin((byte)connector.getInt(54, 0), task.getToken(), address, connector);
                }
            }
        }
        else if (type == SDTask.Type.REMOVE_ACCOUNT_DATA)
        {
            Z7Logger.v(TAG, "[Scheduler] remove account");
            // Status 5 is set before the data is deleted. Slot 10003 is filled explicitly, so the
            // final result assignment at the end of doRun leaves it alone.
            account.setStatus((byte)5);
            account.deleteAccountData();
            task.put(10003, Z7Result.Z7_OK);
        }
        else if (type == SDTask.Type.LOGOUT)
        {
            // The account to log out comes from slot 2 and replaces the task's own account for
            // this branch.
            Z7Account a = (Z7Account)task.get(2);
            account = a;

            if (!m_context.getServerSettings().isRelayless())
            {
                // The send result goes into slot 10003 and the task is not marked waiting, so
                // process completes it at once. AccountRemoveObserver finalizes the removal later,
                // when the send succeeds or fails.
                final Z7Result res = m_provisioningContentHandler.sendLogout((byte)account.m_id, new AccountRemoveObserver(account), task.getToken(), account.getConnection().getAddress());
                task.put(10003, res);
            }
            else
            {
                //no need to notify the server - do local clean up
                account.finalizeAccountRemoval();
                result = Z7Result.Z7_OK;
            }
        }
        else if (type == SDTask.Type.CHECK_FOR_UPGRADE)
        {
            // checkUpdate marks the task waiting, so a failure or timeout completes it through
            // mTransportDeliveryObserver.
            checkUpdate(task);
        }
        else if (type == SDTask.Type.DOWNLOAD_NEXT_UPGRADE_PIECE)
        {
            result = m_upgradeContentHandler.downloadNextUpgradePiece(task.getToken(), mTransportDeliveryObserver);

            // Only a request that Z7_SUCCEEDED accepts waits for its response; a failed request
            // completes immediately with its failure result.
            if (Z7Result.Z7_SUCCEEDED(result))
                task.doWait();
        }
        else if (type == SDTask.Type.DOWNLOAD_MAIL_BODY)
        {
            if (task.getStatus() != Status.CANCELED)
            {
                Z7Logger.v(TAG, "[Scheduler] Downloading mail body");

                result = SDDataTransfer.downloadMailBody(task, m_taskManager);

                if (Z7Result.Z7_SUCCEEDED(result))
                {
                    // The status is checked again after downloadMailBody. A task that is CANCELED
                    // by then is not marked waiting, so process completes it with
                    // Z7_S_NOT_FINISHED.
                    if (task.getStatus() != Status.CANCELED)
                        task.doWait();
                    // A successful start reports Z7_S_NOT_FINISHED rather than Z7_OK. A failed
                    // start keeps its failure code, and the task completes with it.
                    result = Z7Result.Z7_S_NOT_FINISHED;
                }
                else
                {
                    Z7Logger.i(TAG, "Mail chunk download failed, result; " + result);
                }
            }
        }
        else if (type == SDTask.Type.SEND_MARKETING_MAIL)
        {
            // The send result is not kept, so unless the send throws, the task's result stays
            // Z7_OK while it waits. Slot 4 supplies the string that is sent.
            m_provisioningContentHandler.sendMarketingMail((byte)0, task.getToken(), task.getString(4));
            task.doWait();
        }
        else if (type == SDTask.Type.PING_SEND_EMAIL_INVITE)
        {
            // Slots 5 and 4 supply the two strings, in that order, and the task then waits as in
            // SEND_MARKETING_MAIL.
            m_provisioningContentHandler.sendPingEmailInvite((byte)0,
                                                             task.getToken(),
                                                             task.getString(5),
                                                             task.getString(4));
            task.doWait();
        }
        else if (type == SDTask.Type.ATTACHMENT_DOWNLOAD_CHUNK)
        {
            if (task.getStatus() == Status.CANCELED)
            {
                // A CANCELED chunk task reports Z7_E_CANCELED without touching the transfer
                // service.
                result = Z7Result.Z7_E_CANCELED;
            }
            else
            {
                Z7SimpleDataTransferService dt = (Z7SimpleDataTransferService)task.get(3);
                Chunk chunk = (Chunk)task.get(1);
                IntArrayMap objectInfo = (IntArrayMap)task.get(2);
                // Slot 3 holds the transfer service, slot 1 the chunk and slot 2 the object info.
                // The task does not wait, so it completes with downloadChunk's result.
                result = dt.downloadChunk(objectInfo, chunk.offset, chunk.length);
            }
        }
        else if (type == SDTask.Type.ATTACHMENT_DOWNLOAD_INFO)
        {
            Z7SimpleDataTransferService dt = (Z7SimpleDataTransferService)task.get(3);
            IntArrayMap objectInfo = (IntArrayMap)task.get(2);
            result = dt.downloadInfo(objectInfo);
            // Info and cancel requests wait only when accepted; a rejected request completes at
            // once with its failure code.
            if (Z7Result.Z7_SUCCEEDED(result))
                task.doWait();
        }
        else if (type == SDTask.Type.ATTACHMENT_DOWNLOAD_CANCEL)
        {
            Z7SimpleDataTransferService dt = (Z7SimpleDataTransferService)task.get(3);
            IntArrayMap objectInfo = (IntArrayMap)task.get(2);
            result = dt.cancelDownload(objectInfo);
            if (Z7Result.Z7_SUCCEEDED(result))
                task.doWait();
        }
        else if (type == SDTask.Type.ATTACHMENT_UPLOAD_CHUNK)
        {
            if (task.getStatus() == Status.CANCELED)
            {
                result = Z7Result.Z7_E_CANCELED;
            }
            else
            {
                // A chunk upload is held back while the account's endpoint status is not 1. The
                // same task is resubmitted after 3000 ms, and RUN_ACTION_RESCHEDULER makes process
                // call removeTask for this run. Without an account, the check is skipped.
                if (account != null && account.m_endpointStatus != 1)
                {
                    m_taskManager.submitTaskDelayed(task, 3 * 1000);
                    Z7Logger.v(TAG, "account status not up. delay to submit " + task);
                    return RUN_ACTION_RESCHEDULER;
                }

                Z7SimpleDataTransferService dt = (Z7SimpleDataTransferService)task.get(3);
                Chunk chunk = (Chunk)task.get(1);
                IntArrayMap objectInfo = (IntArrayMap)task.get(2);                
                // The full object size comes from the object info (0 when absent), and the chunk
                // bytes are read from the chunk's target just before the upload call.
                int fullSize = objectInfo.getInt(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE, 0);
                result = dt.uploadChunk(objectInfo, chunk.offset, chunk.readFromTarget(), fullSize, false);
            }
        }
        else if (type == SDTask.Type.ATTACHMENT_UPLOAD_INFO)
        {
            Z7SimpleDataTransferService dt = (Z7SimpleDataTransferService)task.get(3);
            IntArrayMap objectInfo = (IntArrayMap)task.get(2);
            // The declared size uses the same full-size key as chunk uploads, and slot 4 holds
            // metadata passed to uploadInfo as given.
            int objectSize = objectInfo.getInt(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE, 0);
            Object meta = task.get(4);
            result = dt.uploadInfo(objectInfo, objectSize, meta);
            if (Z7Result.Z7_SUCCEEDED(result))
                task.doWait();

        }
        else if (type == SDTask.Type.ATTACHMENT_UPLOAD_CANCEL)
        {
            Z7SimpleDataTransferService dt = (Z7SimpleDataTransferService)task.get(3);
            IntArrayMap objectInfo = (IntArrayMap)task.get(2);
            result = dt.cancelUpload(objectInfo);
            if (Z7Result.Z7_SUCCEEDED(result))
                task.doWait();

        }
        else if (type == SDTask.Type.CHECK_FOR_UPDATES)
        {
            // Slot 10006 must hold a Short service id; slot 2 holds the whereFrom value, 0 by
            // default.
            Short serviceId = (Short)task.get(10006);
            int whereFrom = task.getInt(2, 0);

            account.getTaskExecutor().checkForUpdates(account, serviceId.shortValue(), whereFrom);
        }
        else if (type == SDTask.Type.SYNC_SEND_PENDING_CHANGES)
        {
            SDSyncServiceInfo serviceInfo = (SDSyncServiceInfo)task.get(2);
            Z7SyncContentHandler handler = account.getSyncContentHandler(serviceInfo.getServiceContentInfo().getContentId());
            // When sendPendingChanges(true) returns true, another round is submitted with the same
            // priority. When it returns false, the service info is told the sync is done.
            if (handler.sendPendingChanges(true)) {
                account.getTaskExecutor().submitSyncPendingChanges(account, serviceInfo, task.isHighPriority());
            } else {
                serviceInfo.syncDone();
            }
        }
        else if (type == SDTask.Type.CONTACT_SEARCH)
        {
            task.doWait();

            // Slot 2 holds the search string, empty when absent.
            String contactSearchString = task.getString(2, "");

            //Contact request result fields
            IntArrayMap contactRequestResultFields = new IntArrayMap();

            // The result-field map marks three contact keys with 0. The request asks for 25
            // results starting at index 0 and includes personal contacts.
            contactRequestResultFields.put(Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_FN, 0);
            contactRequestResultFields.put(Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_TEL, 0);
            contactRequestResultFields.put(Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_EMAIL, 0);

            IntArrayMap contactRequestData = new IntArrayMap();
            contactRequestData.put(Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_REQUEST_SEARCH_STRING, contactSearchString);
            contactRequestData.put(Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_REQUEST_RESULT_FIELDS, contactRequestResultFields);
            contactRequestData.put(Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_REQUEST_RESULT_COUNT, 25);
            contactRequestData.put(Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_REQUEST_PERSONAL_CONTACTS, true);
            contactRequestData.put(Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_REQUEST_START_INDEX, 0);

            String pswd = account.getPassword();
            // The account password is added to the request only when it is non-empty and the
            // account allows saving passwords; otherwise the password key stays out of the map.
            if (pswd == null || (pswd != null && pswd.length() == 0) || (account.m_allowPasswordSave == false))
            {
                if (contactRequestData.containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_SETTINGS_ISP_PASSWORD))
                {
                    contactRequestData.remove(Z7ExtConstants.Z7Constants.Z7_KEY_SETTINGS_ISP_PASSWORD);
                }
            }
            else
            {
                contactRequestData.put(Z7ExtConstants.Z7Constants.Z7_KEY_SETTINGS_ISP_PASSWORD, pswd);
            }

            // This observer completes the task only on failure, recording it in slot 10009. On
            // success the task stays waiting for the reply.
            account.getConnection().request(new Packet((short)261, (short)0, contactRequestData, task.getToken()), mEndpointTransportObserverNoResultOnSuccess);
        }
        else if (type == SDTask.Type.PENDING_DELETE)
        {
            pendingDelete(task);
        }
        else if (type == SDTask.Type.PENDING_ADD)
        {
            pendingAdd(task);
        }
        else if (type == SDTask.Type.PENDING_CHANGE)
        {
            pendingChange(task);
        }
        else if (type == SDTask.Type.PENDING_MOVE)
        {
            pendingMove(task);
        }
        else if (type == SDTask.Type.PRUNE_DATA)
        {
            // A task for one account prunes only that account and does not reschedule. A task
            // without an account prunes every cached account, records the time and schedules the
            // next global run.
            if (task.getAccount() != null)
            {
                task.getAccount().pruneOldItems();
            }
            else
            {
                for (Z7Account a : m_cache.getAccounts())
                {
                    a.pruneOldItems();
                }

                // The time of this global prune is stored under prune_last_timestamp in the
                // client's shared preferences.
                Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(m_androidContext, m_context.getClientId())
                        .edit().putLong("prune_last_timestamp", System.currentTimeMillis()).commit();
                // Reset the timer
                final SDTask newTask = new SDTask(SDTask.Type.PRUNE_DATA, null);
                newTask.setConnectionMode(task.getConnectionMode());
                // 86400000 ms is 24 hours. The new task keeps the current connection mode and
                // carries no account, so it takes this global branch again.
                m_taskManager.submitTaskDelayed(newTask, 86400000L);
            }
        }
        else if (type == SDTask.Type.HANDLE_CONTACT_CHANGE)
        {
            if (account != null) {
                // Service 258 is looked up in the account cache and acted on only when it is a
                // Z7ClientContactSyncDataStore. Any other outcome, including a null account, still
                // ends with Z7_OK.
                Z7ClientService ds = account.getCache().getClientService((short)258);
                if (ds != null && ds instanceof Z7ClientContactSyncDataStore) {
                    ((Z7ClientContactSyncDataStore)ds).handleContactChange();
                }
            } 
            result = Z7Result.Z7_OK;
        } 
        else if (type == SDTask.Type.HANDLE_EVENT_CHANGES)
        {
            if (account != null) {
                // Service 257 must be a Z7ClientCalendarSyncDataStore to receive the event
                // changes; otherwise the task just completes with Z7_OK.
                Z7ClientService ds = account.getCache().getClientService((short)257);
                if (ds != null && ds instanceof Z7ClientCalendarSyncDataStore) {
                    ((Z7ClientCalendarSyncDataStore)ds).handleEventChanges();
                }
            } 
            result = Z7Result.Z7_OK;
        } 
        else if (type == SDTask.Type.HANDLE_CALENDAR_CHANGES)
        {
            if (account != null) {
                // Same lookup as HANDLE_EVENT_CHANGES, but the store is asked to handle calendar
                // changes.
                Z7ClientService ds = account.getCache().getClientService((short)257);
                if (ds != null && ds instanceof Z7ClientCalendarSyncDataStore) {
                    ((Z7ClientCalendarSyncDataStore)ds).handleCalendarChanges();
                }
            } 
            result = Z7Result.Z7_OK;
        }
        else if(type == SDTask.Type.HANDLE_MEETING_REQUEST_ACTION)
        {
            if (account != null) {
                // Slot 10008 must hold a Long mail id, which is narrowed to int for the mail store
                // of content 256. Slot 20000 holds the selection.
                int mailId = ((Long)task.get(10008)).intValue();
                AccountDataCache adc = account.getCache();
                Z7ClientMailSyncDataStore mDs = (Z7ClientMailSyncDataStore)adc.getDataStore((short)256);
                Z7EmailData m = mDs.getMail(mailId);
                int selection = task.getInt(20000);
                // A missing mail, or a mail without a meeting request, leaves both meeting and
                // appointment null, so neither update below runs.
                Z7MeetingRequestData meeting = (m != null) ? m.getMeetingRequest() : null;
                Z7Appointment cal = (meeting != null) ? meeting.getAppointment(): null;
                if(meeting != null) {
                    meeting.setStatus(selection);
                    // The new meeting status is written back through the content resolver to the
                    // Meetings URI with the meeting id appended, using the meeting's own content
                    // values.
                    m_context.getContext().getContentResolver().update(
                            ContentUris.withAppendedId(Z7Content.Meetings.CONTENT_URI, meeting.getId()), 
                                                             meeting.asContentValues(), null, null);
                }
                // The appointment is passed with the selection to the calendar store only when
                // service 257 is a Z7ClientCalendarSyncDataStore.
                if(cal != null) {
                    Z7ClientService ds = account.getCache().getClientService((short)257);
                    if (ds != null && ds instanceof Z7ClientCalendarSyncDataStore) {
                        ((Z7ClientCalendarSyncDataStore)ds).updateMeetingToCalendar(selection, cal);
                    }
                }
            }
            result = Z7Result.Z7_OK;
        }
        else if (type == SDTask.Type.ROLL_LOGS)
        {
            Object arg = task.get(1);

            // Slot 1 must be an Android Context. It is used with the branded log path from the
            // server settings to roll the log files.
            if (arg instanceof Context)
            {
                final Context context = (Context)arg;
                final Z7LogFileHelper helper = new Z7LogFileHelper(context, m_context.getServerSettings().getBrandedLogPath());
                helper.rollLogs();
            }
            else
            {
                Z7Logger.w(TAG, "Not running task " + type + ". Task does not contain a valid context");
            }
        }
        else if (type == SDTask.Type.ACTIVATE_SERVICE)
        {
            int serviceId = task.getInt(10006);
            int serviceStatus = task.getInt(3, 0);
            boolean push = task.getBoolean(4, false);
            if (account != null)
            {
                // Example: slot 3 = 1 activates the service from slot 10006, and 4 pauses it. Any
                // other value, including the default 0 when slot 3 is missing, disables it. Slot 4
                // gives the push flag, false by default.
                if (serviceStatus == 1)
                {
                    account.activateService((short)serviceId, push);
                }
                else if (serviceStatus == 4)
                {
                    account.pauseService((short)serviceId, push);
                }
                else
                {
                    account.disableService((short)serviceId, push);
                }
            }
        }
        else if (type == SDTask.Type.PROCESS_SYNC_ITEM)
        {
            // Slot 2 holds the content id that selects the sync content handler, which must be an
            // SDSyncContentHandlerImpl. The handler processes the item using the task itself.
            short contentId = (short)task.getInt(2);

            if (account.isFeedScope())
            {
                Z7Logger.i(TAG, "[SyncTrack] " + contentId + " Process_Sync_Item " + task.getSubPriority());
            }

            SDSyncContentHandlerImpl sch = (SDSyncContentHandlerImpl)account.getSyncContentHandler(contentId);
            sch.processSyncItem(task);
        }
        else if (type == SDTask.Type.START_PROCESS_SYNC_DATA)
        {
            short contentId = (short)task.getInt(2);

            if (account.isFeedScope())
            {
                Z7Logger.i(TAG, "[SyncTrack] " + contentId + " Start_Sync " + task.getSubPriority());
            }

            SDSyncContentHandlerImpl sch = (SDSyncContentHandlerImpl)account.getSyncContentHandler(contentId);
            Object transportId = task.get(3);
            // Slot 3 is the transport id, slot 5 the raw sync packet and slot 6 the package type.
            // finishSyncDataProcessing reads slots 2, 3 and 6 again.
            byte[] syncPacket = ((byte[])task.get(5));
            int packageType = task.getInt(6);
            boolean finishing = false;
            try
            {
                Z7Result processResult = sch.processData(transportId, syncPacket, packageType, task);
                // A Z7_S_NOT_FINISHED result sets account status 7 and skips the finish step; any
                // other result finishes now.
                if (processResult == Z7Result.Z7_S_NOT_FINISHED)
                {
                    // set endpoint status
                    account.setStatus((byte)7);
                }
                else
                {
                    // The flag is set before finishSyncDataProcessing is called, so an exception
                    // thrown inside the finish step does not lead to a second finish in the catch
                    // block.
                    finishing = true;
                    finishSyncDataProcessing(account, task);
                }
            }
            catch (Exception e)
            {
                // Processing errors are logged and reported as the task result. The finish step
                // still runs unless it was already started.
                Z7Logger.e(TAG, "Error in processing Sync package for " + account.m_name, e);
                result = Z7Error.asZ7Error(e).getResultCode();
                if (!finishing)
                    finishSyncDataProcessing(account, task);
            }
        }
        else if (type == SDTask.Type.END_PROCESS_SYNC_DATA)
        {
            finishSyncDataProcessing(account, task);
        }
        else if (type == SDTask.Type.NOTIFY_UPLOAD_OBSERVERS_UPLOADED)
        {
            Z7Logger.v(TAG, "Notifying upload observers");
            final List<Z7DataTransferUploadObserver> observers = (List<Z7DataTransferUploadObserver>)task.get(5);
            Object transferId = task.get(1);
            int offset = task.getInt(2);
            int length = task.getInt(3);
            boolean finished = (Boolean)task.get(4);
            // Slot 5 holds the observer list. Observers are called in list order with the transfer
            // id from slot 1, the offset and length from slots 2 and 3, and the finished flag from
            // slot 4.
            for (int i = 0; i < observers.size(); i++)
            {
                Z7DataTransferUploadObserver uploadObserver = observers.get(i);
                uploadObserver.chunkUploaded(transferId, offset, length, finished);
            }

        }

        else if (type == SDTask.Type.NOTIFY_DOWNLOAD_OBSERVERS_DOWNLOADED)
        {
            Z7Logger.v(TAG, "Notifying download observers");
            final List<Z7DataTransferDownloadObserver> observers = (List<Z7DataTransferDownloadObserver>)task.get(5);
            Object transferId = task.get(1);
            int offset = task.getInt(2);
            int length = task.getInt(3);
            // Download notifications also carry the chunk bytes from slot 6.
            byte[] data = task.getBytes(6);
            boolean finished = (Boolean)task.get(4);
            for (int i = 0; i < observers.size(); i++)
            {
                Z7DataTransferDownloadObserver downloadObserver = observers.get(i);
                downloadObserver.chunkDownloaded(transferId, offset, data, length, finished);
            }

        }
        else if (type == SDTask.Type.PING_REGISTER)
        {
            // Ping registration reuses sendLogin with the account's current transport address and
            // the connector map from slot 1.
            task.doWait();
            IntArrayMap connector = task.getIntArrayMap(1);
            Z7TransportAddress address = account.getConnection().getAddress();
            result = m_provisioningContentHandler.sendLogin((byte)account.m_id, task.getToken(), address, connector);
        }
        else if (type == SDTask.Type.PING_UNREGISTER)
        {
            task.doWait();
            IntArrayMap dataObject = task.getIntArrayMap(1);
            // The unregister request is sent as a data packet built from slot 1.
            // mEndpointTransportObserver completes the task on any transfer event for its token.
            account.getConnection().data(new Packet((short)4, (short)3, dataObject, task.getToken()), mEndpointTransportObserver);

        }// Handle EAS tasks
        else if (EAS_TASKS.contains(type))
        {
            // EAS and IAS types are matched through the sets defined below rather than single
            // comparisons.
            result = handleEasTask(task);

        }
        else if (IAS_TASKS.contains(type))
        {
            result = handleIasTask(task);
        }
        else if(type == SDTask.Type.RUNNABLE_TASK
                || type == SDTask.Type.REPORT_TRANSFER)
        {
            // Slot 1 holds the Runnable, and a missing one leaves Z7_OK. An exception from run is
            // caught here and becomes Z7_E_FAIL instead of reaching the catch in process.
            Runnable runnable = (Runnable) task.get(1);
            if(runnable != null)
            {
                try {
                    runnable.run();
                } catch (final Exception e) {
                    result = Z7Result.Z7_E_FAIL;
                    Z7Logger.e(TAG, "Exception when executing runnable task", e);
                }
            }
        }
        else if (type == SDTask.Type.ATTACHMENT_DOWNLOAD)
        {
            // Handled by Z7DownloadAttachmentTask with the connection context and the task; doRun
            // itself leaves the result at Z7_OK.
            Z7DownloadAttachmentTask.handleAttachmentDownload(m_context, task);
        }
        else
        {
            // Unknown types are only logged and complete with Z7_OK.
            Z7Logger.w(TAG, "unhandled task: " + task.getType());
        }

        Z7ClientConnectionManager connMgr = m_context.getConnectionManager();
        // A socket send failure in result triggers scheduleDisconnect(false) on the connection
        // manager, whatever the task type.
        if (Z7Result.Z7_E_SOCKET_SEND_FAILED.equals(result))
        {
            Z7Logger.w(TAG, "Attempting to reset socket...");
            connMgr.scheduleDisconnect(false);
        }
        // A value a branch stored earlier, such as the logout send result, is kept; only an empty
        // slot takes the computed result.
        if (task.get(10003) == null)
            task.put(10003, result);
        return RUN_ACTION_DONE;
    }

    /**
     * Every type in this set is routed to handleEasTask, which requires the task object to be a
     * Z7EasTask.
     */
    private static final Set<Type> EAS_TASKS = EnumSet
                                                      .of(Type.EAS_VALIDATE_ACCOUNT,
                                                          Type.EAS_DOWNLOAD_POLICIES,
                                                          Type.EAS_ACKNOWLEDGE_POLICIES,
                                                          Type.EAS_FOLDER_SYNC,
                                                          Type.EAS_SYNC_CONTENT,
                                                          Type.EAS_SEND_EMAIL,
                                                          Type.EAS_FETCH_ITEM,
                                                          Type.EAS_SIMPLE_TASK,
                                                          Type.EAS_CHAINED_TASK,
                                                          Type.EAS_GAL_TASK,
                                                          Type.EAS_DELAYED_PING_TASK);

    /**
     * Types routed to handleIasTask, which casts the task to Z7IasTask.
     */
    private static final Set<Type> IAS_TASKS = EnumSet
                                                      .of(Type.IAS_POLLING_START,
                                                          Type.IAS_POLLING_STOP);

    /**
     * Marks an EAS task waiting before calling execute, so process does not call doDone for it;
     * Z7_OK here only means execute returned.
     */
    private Z7Result handleEasTask(final SDTask task)
    {
        Z7Result r;

        try
        {
            if (!(task instanceof Z7EasTask))
            {
                // A task of an EAS type that is not a Z7EasTask is rejected without being marked
                // waiting, so process completes it with Z7_E_INVALID_PARAMETER.
                r = Z7Result.Z7_E_INVALID_PARAMETER;
            }
            else
            {
                final String mode = "+++++++++++++++++++++++ EAS task marked as waiting: " + task.getClass().getName() + ", " + task.hashCode();

                Z7Logger.d(TAG, mode);
                task.doWait();
                Z7EasTask easTask = (Z7EasTask)task;

                final EASAccount easAccount = easTask.getEasAccount();

                /* Download policies first if we don't have them */
                boolean isPolicyTask = easTask instanceof Z7DownloadPoliciesTask || easTask instanceof Z7AcknowledgePoliciesTask;
                
                // special case during relay-login validation flow: let it run without policies being accepted.
                boolean isRelayLoginValidation = easTask instanceof Z7EasProvisioningTask && ((Z7EasProvisioningTask)easTask).getRelayLoginNotificationInfo() != null;
                // Policy download and acknowledge tasks are exempt, as are provisioning tasks
                // carrying relay-login notification info. Any other task, on an account whose
                // current policies are not accepted, first schedules a policy download and then
                // still runs.
                if (!isPolicyTask && !(isRelayLoginValidation) && !easAccount.currentPoliciesAccepted())
                {
                    easAccount.getEasEventHandler().scheduleDownloadPolicies(null);
                    // fall through and attempt to run the task
                }

                easTask.execute();
                final String mode2 = "+++++++++++++++++++++++ EAS task execute method finished. waiting for result: " + task.getClass().getName() + ", " + task.hashCode();
                Z7Logger.d(TAG, mode2);
                r = Z7Result.Z7_OK;
            }
        }
        catch (EasException exception)
        {
            ((Z7EasTask)task).taskFailed(exception);
            // An EasException is handed to the task's taskFailed before Z7_E_FAIL is returned, and
            // the task stays marked waiting. Other exceptions propagate to process.
            r = Z7Result.Z7_E_FAIL;
        }

        return r;
    }

    private Z7Result handleIasTask(final SDTask task)
    {
        // The cast expects every IAS_TASKS type to arrive as a Z7IasTask, and execute's outcome is
        // not checked.
        Z7IasTask iasTask = (Z7IasTask)task;
        iasTask.execute();

        return Z7Result.Z7_OK;
    }

    /**
     * Gate applied before any branch in doRun. It returns false only for a non-upgrade task while
     * the upgrade configuration reports latest upgrade type 0, which the log calls a forced
     * upgrade.
     */
    private boolean canRunTask(final SDTask task)
    {
        // Without an upgrade configuration, every task is allowed to run.
        if (upgradeConfiguration == null)
            return true; // Not an error.

        if (upgradeConfiguration.getLatestUpgradeType() == 0 && !task.isUpgradeTask())
        {
            Z7Logger.i(TAG, "Not executing task because forced upgrade is available");
            task.put(10003, Z7Result.Z7_E_CANCELED);
            return false;
        }
        return true;
    }

    /**
     * Completes processing of one sync package. It updates account and endpoint status, releases
     * the next queued feed sync, acknowledges the package when needed, clears the contacts lock
     * flag when possible and notifies the data store.
     */
    private void finishSyncDataProcessing(final Z7Account account, final SDTask task)
    {
        short contentId = (short)task.getInt(2);
        SDSyncContentHandlerImpl sch = (SDSyncContentHandlerImpl)account.getSyncContentHandler(contentId);
        Object transportId = task.get(3);
        Z7TransportPacketHeader packetHeader = (Z7TransportPacketHeader)task.get(4);
        int packageType = task.getInt(6);

        byte accountId = (byte)account.m_id;

        // Status 3 is set only when the handler has marked this as the last package.
        if (sch.m_isLastPackage)
        {
            // set endpoint status
            account.setStatus((byte)3);
        }

        if (account.isFeedScope())
        {

            SyncTaskPriorityTracker syncTracker = m_context.getTaskExecutor().getFeedSyncTracker();

            // The tracker is locked while its count is decremented and the next task is taken, so
            // both change together. The next feed sync task is submitted after 5 ms.
            synchronized (syncTracker)
            {
                syncTracker.decrementTaskCount();
                Z7Logger.i(TAG, "[SyncTrack] " + contentId + " End_Sync" + task.getSubPriority());

                SDTask nxtTask = syncTracker.takeTask(); 
                if (nxtTask != null)
                {
                    m_taskManager.submitTaskDelayed(nxtTask, 5);
                }
            }
        }

        // Only package type 1 is acknowledged to the connection, using the transport id.
        if (packageType == 1)
        {
            account.getConnection().acknowledge(transportId);
        }
        Z7Logger.v(TAG, "Sync package processing STATUS_DONE for " + account.m_name);

        boolean mPendingChangeInSync = ((account.getSyncContentHandler(contentId).getTxLog() != null && account.getSyncContentHandler(contentId).getTxLog().hasChanges(
                                                                                                                                                                  (short)0,
                                                                                                                                                                  1))
                                                ? true
                                                : false);

        // True when the handler's transaction log has changes for arguments 0 and 2; a missing log
        // counts as no changes. This flag decides the unlock below.
        boolean mNonLocalizedErrorInSync = ((account.getSyncContentHandler(contentId).getTxLog() != null && account.getSyncContentHandler(contentId).getTxLog().hasChanges(
                                                                                                                                                                        (short)0,
                                                                                                                                                                        2))
                                                ? true
                                                : false);

        Z7SettingsMediator settingsMediator = account.getSettingsMediator((short)258);
        // For content 258 with package type 3, a set lock flag in the 258 settings mediator is
        // cleared when there are no such changes. The updated mediator is then committed through a
        // setting-sync task.
        if (contentId == 258 && packageType == 3)
        {
            Boolean lockUi = (Boolean)settingsMediator.getLatestValue(0, 4, false);
            if (lockUi && !mNonLocalizedErrorInSync)
            {
                // There is no pending change in Tx Log and hence in account
                // even if service is locked, make UI unlock
                settingsMediator.setValue(0, 4, false, false);
                // The mediator is wrapped in a one-element vector for submitSettingSyncTask,
                // matching the Vector that the SETTING_SYNC branch of doRun commits.
                Vector<Z7SettingsMediator> mediators = new Vector<Z7SettingsMediator>(1);
                mediators.addElement(settingsMediator);
                m_context.getTaskExecutor().submitSettingSyncTask(mediators);
            }
        }

        // Only content 256 records the sync time in m_lastSync, the value that REFRESH_DATA resets
        // to 0.
        if (contentId == 256)
        {
            account.m_lastSync = System.currentTimeMillis();
        }

        // Notification happens before the endpoint status is set to 1.
        notifyNewSync(account, contentId);

        // ATTACHMENT_UPLOAD_CHUNK waits for exactly this endpoint status before uploading.
        account.setEndpointStatus((byte)1);

        if (packageType == 3 && !mNonLocalizedErrorInSync)
        {
            Z7Logger.w(TAG, "submitPendingTxTask ???");
        }
    }

    /**
     * Clears the data store's waiting-for-updates flag and, for feed stores, sends a sync
     * notification. A content id with no data store in the account cache leads to no action.
     */
    public void notifyNewSync(final Z7Account a, final int contentId)
    {
        Z7Logger.d(TAG, "notifyNewSync A:" + a + " id:" + contentId + "  :" + (int)a.m_accountStatus);
        final Z7ClientSyncDataStore ds = a.getCache().getDataStore((short)contentId);
        if (ds != null)
        {
            if (ds.isWaitingForUpdates())
            {
                ds.setWaitingForUpdates(false);
            }

            if (ds instanceof Z7ClientFeedSyncDataStore)
            {
                ((Z7ClientFeedSyncDataStore)ds).sendSyncNotification();
            }
        }
    }

    private void checkUpdate(final SDTask task) throws Exception
    {
        final int token = task.getToken();
        // Slot 1 holds the jad flag passed to checkUpgrades, false when absent.
        final boolean jad = task.getBoolean(1, false);

        // The response will be asynchronous so do not complete the task.
        m_upgradeContentHandler.checkUpgrades(token, jad, mTransportDeliveryObserver);
        task.doWait();
    }

    /**
     * Deletes the emails listed in the task from the account.
     * 
     * @param task
     *            the task holding the content id and the email ids
     */
    @SuppressWarnings("unchecked")
    protected void pendingDelete(final SDTask task)
    {
        final Z7Account account = task.getAccount();

        short contentId = (short)task.getInt(10006);

        // Only content 256 is handled, with slot 10016 supplying the email ids to delete from the
        // account. Any other content id is logged, and the task still completes normally.
        if (contentId == 256)
        {
            final List<Z7EmailId> deletions = (List<Z7EmailId>)task.get(10016);
            account.deleteEmails(deletions);
        }
        else
        {
            Z7Logger.e(TAG, "Unexpected content id " + contentId + ", only email supported");
        }

    }

    /**
     * Handles a pending add by saving the new item in the data store of its
     * content. Only email is supported.
     * 
     * @param task
     *            the task holding the content id and the item id
     */
    protected void pendingAdd(final SDTask task)
    {
        final Z7Account account = task.getAccount();
        // The content id defaults to 0 when slot 10006 is empty, which falls into the default
        // case.
        final short contentId = task.getShort(10006, (short)0);
        final int itemId = task.getInt(10008);
        final AccountDataCache cache = account.getCache();
        final Z7ClientSyncDataStore dataStore = cache.getDataStore(contentId);
        switch (contentId)
        {
            case 256:
                ((Z7ClientMailSyncDataStore)dataStore).saveNewMail(itemId);
                break;
            // The IllegalArgumentException reaches process, which completes the task with the
            // error's result code.
            default:
                throw new IllegalArgumentException("add item for " + contentId + " not supported here.");
        }
    }

    /**
     * Handles a pending change. Only changes of the read flag are supported.
     * 
     * @param task
     *            the task holding the email ids and the read status
     */
    @SuppressWarnings("unchecked")
    protected void pendingChange(final SDTask task)
    {
        final Z7Account account = task.getAccount();
        short contentId = task.getShort(10006, (short)0);

        final List<Z7EmailId> ids = (List<Z7EmailId>)task.get(10016);
        // Slot 10016 holds the email ids and slot 20000 the read flag, true by default. The
        // content id is read, but the change is always applied as a read-state change on those
        // ids.
        boolean readStatus = task.getBoolean(20000, true);
        account.markItemsRead(ids, readStatus);
    }

    /**
     * Moves one email between folders in the local store, then reports the move as an item change
     * carrying the mail's unread flag and the destination folder. Only content 256 is handled.
     */
    protected void pendingMove(final SDTask task)
    {
        short contentId = task.getShort(10006, (short)0);
        if (contentId == 256)
        {
            // Slot 10008 holds the mail id as a Long, slot 10007 the source folder and slot 10013
            // the destination folder.
            final int mailId = ((Long)task.get(10008)).intValue();
            final int fromId = task.getInt(10007);
            final int toId = task.getInt(10013);

            final Z7Account a = task.getAccount();
            final AccountDataCache adc = a.getCache();
            final Z7ClientMailSyncDataStore dataStore = (Z7ClientMailSyncDataStore)adc.getDataStore(contentId);

            // save the map item before we move our data

            // for unread mail, we also need the unread status
            Z7SyncMapItem mapItem = dataStore.getMapItem(new SDSyncItemIdentifier(mailId, fromId, -1, contentId, a.getAccountId()));
            // The map item lookup above is keyed on the source folder fromId, which is why it
            // precedes the move to toId.
            dataStore.moveEmailsLocally(Collections.singletonList(new Z7EmailId(a.getAccountId(), fromId, mailId)), toId);

            if (mapItem == null)
            {
                Z7Logger.i(TAG, "Failed to get sync map item for item " + mailId + ", folder " + fromId);
            }
            else
            {
                // The mail is read after the move, so its unread flag and the destination folder's
                // special id go into the change key and folder identifier.
                final Z7EmailData mail = dataStore.getMail(mailId);
                if (mail == null)
                    Z7Logger.e(TAG, "Failed to get mail " + mailId);
                else
                {
                    Z7ClientMailChangeKey cli = new Z7ClientMailChangeKey(mail.getUnread(), toId);
                    final Z7MailFolderIdentifier newFolderId = new Z7MailFolderIdentifier(toId, dataStore.getSpecialId(toId));
                    adc.itemChanged(mapItem, cli, newFolderId);
                }
            }
        }
        else
        {
            Z7Logger.e(TAG, "Move for unexpected content id " + contentId);
        }
    }

    /**
     * Completes the waiting task on every data event for a token that still maps to a task:
     * Z7_E_FAIL for a failure or timeout, Z7_OK otherwise.
     */
    private EndpointDataTransferListener mEndpointTransportObserver = new EndpointDataTransferListener()
    {

        @Override
        public void onDataEvent(Result res, Object transfer, byte infoCode)
        {
            handleTransferResult(transfer, res, true);
        }
    };

    /**
     * transfer must be the task token as an Integer. Unknown or already finished tokens are
     * ignored. A failure or timeout is recorded in slot 10009, and doDone is called when
     * gotoDone is set or the send failed.
     */
    private void handleTransferResult(Object transfer, Result res, boolean gotoDone)
    {
        if (transfer != null)
        {
            final SDTask task = m_taskManager.getTask((Integer)transfer);
            if (task != null)
            {
                Z7Result result = Z7Result.Z7_OK;
                // Only FAILED and TIMEOUT produce an error code; any other result counts as
                // success.
                Z7ErrorCode error = getErrorCode(res);

                if (error != null)
                {
                    task.put(10009, new Z7Error(error));
                    result = Z7Result.Z7_E_FAIL;
                }

                // Example: with gotoDone false, a FAILED event still calls doDone with Z7_E_FAIL,
                // while a success event leaves the task waiting.
                if (gotoDone || error != null)
                    m_taskManager.doDone(task, result);
            }
        }
    }

    /**
     * Used by CONTACT_SEARCH; see the note there.
     */
    private EndpointDataTransferListener mEndpointTransportObserverNoResultOnSuccess = new EndpointDataTransferListener()
    {

        @Override
        public void onDataEvent(Result res, Object transfer, byte infoCode)
        {
            handleTransferResult(transfer, res, false);
        }
    };

    /**
     * Maps a transfer result to the error code stored in slot 10009; null means no error.
     */
    private Z7ErrorCode getErrorCode(final Result result)
    {
        switch(result)
        {
        case FAILED:
            return Z7ErrorCode.Z7_ERR_SEND_FAILED;

        case TIMEOUT:
            return Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT;
        default:
            return null;
        }
    }

    /**
     * Finalizes account removal once the logout send has an outcome, success or failure; a timeout
     * is only logged.
     */
    public static class AccountRemoveObserver implements Z7TransportDeliveryObserver
    {
        private Z7Account mAccount;

        public AccountRemoveObserver(Z7Account a)
        {
            mAccount = a;
        }

        @Override
        public void sendTimedOut(Z7TransportAddress source, Object identity)
        {
            Z7Logger.v(TAG, "AccountRemoveObserver.sendTimedOut");
            // do nothing
        }

        @Override
        public void sendSucceeded(Z7TransportAddress destination, Object identity)
        {
            Z7Logger.v(TAG, "AccountRemoveObserver.sendSucceeded");
            mAccount.finalizeAccountRemoval();

        }

        @Override
        public void sendFailed(Z7TransportAddress destination, Object identity, byte reason)
        {
            mAccount.finalizeAccountRemoval();
        }

    }
    
    /**
     * Default observer for provisioning, resource and upgrade requests. Failures and timeouts
     * complete the task with Z7_E_FAIL, while a success only logs because the task keeps waiting
     * for its reply.
     */
    private Z7TransportDeliveryObserver mTransportDeliveryObserver = new Z7TransportDeliveryObserver()
    {
        public void sendFailed(Z7TransportAddress source, Object identity, byte reason)
        {
            Z7Logger.w(TAG, "Send Failed");

            // Goes through handleTransferResult with gotoDone set, which records
            // Z7_ERR_SEND_FAILED in slot 10009 and calls doDone.
            handleTransferResult(identity, Result.FAILED, true);
        }

        public void sendSucceeded(Z7TransportAddress source, Object identity)
        {
            // The task is looked up only for the log line; it is not completed here.
            final SDTask task = m_taskManager.getTask((Integer)identity);
            Z7Logger.v(TAG, "Send Succeeded " + task);
        }

        public void sendTimedOut(Z7TransportAddress source, Object identity)
        {
            Z7Logger.w(TAG, "Send TimeOut");

            // Same outcome as a TIMEOUT through handleTransferResult, provided the token still
            // maps to a task: a send-timeout error in slot 10009 and doDone with Z7_E_FAIL.
            if (identity != null)
            {
                final SDTask task = m_taskManager.getTask((Integer)identity);
                if (task != null)
                {
                    task.put(10009, new Z7Error(Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT));
                    m_taskManager.doDone(task, Z7Result.Z7_E_FAIL);
                }
            }
        }
    };

    private final ConnectionContext m_context;

    /**
     * Read once from the connection context; null turns off the upgrade gate in canRunTask.
     */
    private UpgradeConfiguration upgradeConfiguration;
    /**
     * Receives completions, removals, delayed resubmissions and timeouts from this class, and
     * resolves tokens back to tasks for the observers.
     */
    private TaskManager m_taskManager;
    private final ClientCoreProvisioningContentHandler m_provisioningContentHandler;

    private final SDUpgradeContentHandler m_upgradeContentHandler;

    private final SystemDataCache m_cache;

    /**
     * Android context used by the global PRUNE_DATA branch to reach shared preferences.
     */
    private Context m_androidContext;

    public static final int WHAT_RUN_TASK       = 1;

    /**
     * Values returned by doRun. With DONE, process completes the task unless it is waiting; CANCEL
     * and RESCHEDULER lead to removeTask.
     */
    public static final int RUN_ACTION_DONE      = 1;
    public static final int RUN_ACTION_CANCEL    = 5;
    public static final int RUN_ACTION_POSTPONE  = 4;
    public static final int RUN_ACTION_RESCHEDULER  = 6;

    /**
     * Taken from the connection context at construction.
     */
    Z7Service.WakelockOwner mWakelockOwner;

    public void onDestroy()
    {

    }
}
