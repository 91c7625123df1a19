/*
 * Turns provisioning-protocol callbacks into task results, account state changes and engine
 * callbacks for the client. Transport callbacks carry a context token and are mostly forwarded to
 * TaskManager.deliverResult, while login, relogin, wipe, number validation and full-data-recovery
 * events are handled here against the AccountCache. Public entry points such as submitConnector,
 * lookupService, registerEndpoint, login and logout build SDTask objects that name this handler as
 * their callback; lookupService and registerEndpoint put the connector FeedEntry in param 1 and
 * the caller's ChangeListener in param 3. onSearchResult receives a finished task: on success
 * processTaskCompletion applies its result and chains LOOKUP_SERVICE, optionally ADD_ISP_SERVER,
 * REGISTER_ENDPOINT and LOGIN; on failure it maps the error code to listener states, a redirect or
 * a failure report. buildConnector assembles the outgoing connector entry from the account's
 * extras and cached connector lists.
 */
package com.pelvitec.contact;

import com.pelvitec.Z7.common.config.ImFeatures;
import com.pelvitec.Z7.common.config.PreferenceStore;
import com.pelvitec.Z7.common.provisioning.ISPServer;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.constants.ContactFields;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.token.Result;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;
import com.pelvitec.util.FeedEntry;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.service.CommonAdapter;
import com.pelvitec.Z7.service.ErrorNotifier;
import com.pelvitec.Z7.service.EngineBridge;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.account.AccountCache;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.provisioning.ConnectorParser;
import com.pelvitec.Z7.service.provisioning.ProvisioningFailureNotifier;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.service.task.TaskStatus;
import com.pelvitec.Z7.shared.ChangeListener;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.connection.ClientConnectionManager;
import com.pelvitec.connection.ConnectionContext;
import com.pelvitec.provisioning.FilterTransport;
import com.pelvitec.provisioning.PacketHeader;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.sync.SyncService;

import java.util.Iterator;
import java.util.List;

/**
 * Overrides the base handler's protocol callbacks; as a ChangeListener it ignores state changes,
 * and as a SearchListener it receives finished SDTask results through onSearchResult.
 */
public class ProvisioningContentHandler extends com.pelvitec.provisioning.ProvisioningContentHandler implements ChangeListener, SearchListener {

    /**
     * Supplies the Android context, handler, server configuration and transport settings used
     * throughout, and takes one kind of unknown response in onUnknownResponse.
     */
    private final ConnectionContext environment;
    /**
     * Builds and sends callback bundles such as login-result, relogin-required and
     * ignore-cert-required notices.
     */
    private final EngineBridge broadcaster;
    /**
     * Tracks SDTasks by id: transport results are delivered into it, and every task built here is
     * submitted to it.
     */
    private final TaskManager taskManager;
    /**
     * Looks accounts up by local id, lists all accounts, stores updated ones and serves cached
     * connector lists.
     */
    private final AccountCache accountManager;
    /**
     * Receives registration failures, challenge-invalid disconnects and number validation results.
     */
    private final ClientConnectionManager sessionManager;
    /**
     * Refreshed only when a register request arrives from an address that belongs to a cached
     * account.
     */
    private final Refreshable wiper;

    /**
     * Passes the transport, its settings and the keep-alive timeout in seconds to the base
     * handler, then takes the task, connection and bridge collaborators from the environment once;
     * being final fields, they stay the instances returned at construction time.
     */
    public ProvisioningContentHandler(ConnectionContext environment, AccountCache accountManager, Refreshable wiper, int keepAliveTimeoutSeconds) {
        super(environment.getTransport(), environment.getTransportSettings(), keepAliveTimeoutSeconds);
        this.environment = environment;
        this.wiper = wiper;
        this.taskManager = environment.getTaskManager();
        this.accountManager = accountManager;
        this.sessionManager = environment.getConnectionManager();
        this.broadcaster = environment.getEngineBridge();
    }

    /**
     * General errors and invalid registrations (below) both go to the connection manager's
     * registration callback, so it alone decides how to react to the failure.
     */
    @Override
    public void onError(Failure failure) {
        sessionManager.onRegistrationCallback(failure);
    }

    @Override
    public void onRegistrationInvalid(Failure failure) {
        sessionManager.onRegistrationCallback(failure);
    }

    /**
     * Response, credentials and session results are keyed by the context token and handed to the
     * task manager with their FeedEntry payload unchanged.
     */
    @Override
    public void onResponseResult(Object object, Failure failure, FeedEntry args) {
        taskManager.deliverResult(object, failure, args);
    }

    @Override
    public void onCredentialsResult(Object object, Failure failure, FeedEntry args) {
        taskManager.deliverResult(object, failure, args);
    }
    
    @Override
    public void onSessionResult(Object object, Failure failure, FeedEntry args) {
        taskManager.deliverResult(object, failure, args);
    }

    /**
     * A request error carries no payload, so null is delivered with the failure.
     */
    @Override
    public void onRequestError(Object object, Failure error) {
        taskManager.deliverResult(object, error, null);
    }

    /**
     * The context object is the task id; a null token is ignored and an unknown id is only logged.
     * The result is CANCELED when the task was already canceled, FAILED when an error came,
     * otherwise SUCCESS; the failure or the login payload is stored under param 10009 and the
     * address under 10003 before the task is completed. Canceled tasks send no notification.
     */
    @Override
    public void onLoginResult(Object object, TransportAddress address, Failure error, List entries, FeedEntry configuration, boolean randomPassword, List paths) {
        Z7Logger.info("ClientCoreProvisioningContentHandler",
                "loginStatusCallback t#" + object + " for " + address + " err:" + error);
        if (object != null) {
            // The token must be an Integer; any other type throws ClassCastException here.
            SDTask task = taskManager.getTask((Integer) object);
            if (task != null) {
                Z7Account account = task.getAccount();
                TaskStatus status = task.getStatus();
                Result result = Result.SUCCESS;

                // Cancellation is checked first, so a canceled task stays CANCELED even if an
                // error arrived, and its 10009 slot is left unset.
                if (status == TaskStatus.CANCELED) {
                    result = Result.CANCELED;
                } else if (error != null) {
                    task.setParam(10009, error);
                    result = Result.FAILED;
                } else {
                    // The array order matters: processTaskCompletion unpacks element 0 as the
                    // random-password flag, 1 as the settings list and 2 as the settings
                    // FeedEntry.
                    task.setParam(10009, new Object[] {Boolean.valueOf(randomPassword), entries, configuration});
                }
                // Runs for failures as well, so the account takes the reported address whatever
                // the outcome.
                if (account != null) {
                    account.updateParams(address);
                }
                task.setParam(10003, address);
                taskManager.complete(task, result);
                if (status != TaskStatus.CANCELED) {
                    // A task without an account reports through a broadcast bundle whose "obj"
                    // boolean is true on success; a task with an account tells the account
                    // directly.
                    if (account == null) {
                        Bundle b = broadcaster.createCallbackBundle(CallbackType.Z7_CALLBACK_LOGIN_RESULT.getCode(), 0);
                        b.putBoolean("obj", (error == null));
                        broadcaster.sendCallback(b, 0);
                    } else {
                        account.notifyLoginResult(error == null);
                    }
                }
            } else {
                Z7Logger.info("ClientCoreProvisioningContentHandler", "loginStatusCallback: didn't find task with token" + object);
            }
        }
    }
    
    /**
     * Reports the outcome as state 3 on the ChangeListener in the task's param 3, true when no
     * failure came; SEND_MARKETING_MAIL tasks use the same state in onSearchResult and
     * processTaskCompletion. Nothing happens for a null token, an unknown task or a task without a
     * listener.
     */
    @Override
    public void onKeyResult(Object object, Failure failure) {
        Z7Logger.severe("ClientCoreProvisioningContentHandler", "TODO marketing mail callback");
        if (object != null) {
            SDTask task = taskManager.getTask((Integer) object);
            ChangeListener callback = (task == null) ? null : getTaskCallback(task);
            if (callback != null) {
                callback.onChanged(3, failure == null);
            }
        }
    }

    /**
     * The logout outcome goes to the task manager under its token with no payload.
     */
    @Override
    public void onLogoutResult(Object object, Failure error) {
        taskManager.deliverResult(object, error, null);
        
    }

    /**
     * The account is found by the code of the received address, and the origin address is what an
     * immediate relogin uses. Branches in order: a busy account during a silent relogin is left
     * alone; RELOGIN_BLOCKED sets status 8; a non-silent request, or a silent one matching the
     * "msn" case below, sets status 4 and sends RELOGIN_REQUIRED; IGNORE_CERT_REQUIRED sets status
     * 6 and sends that callback; anything else logs in again at once.
     */
    @Override
    public void onReloginRequired(TransportAddress origin, TransportAddress received, boolean silentAuth, Failure error) {
        Z7Logger.fine("ClientCoreProvisioningContentHandler", "Relogin " + origin + "->" + received + " silent:" + silentAuth + " error:" + error);
        Z7Account account = accountManager.getItemById((int) received.getCode());
        if (account != null) {
            TransportAddress address = origin;
            
            // A source address is replaced by the account's own address.
            if (ContactFields.isSourceAddress(origin)) {
                Z7Logger.fine("ClientCoreProvisioningContentHandler", "Ignoring sourceAddress");
                address = account.getConnectionInfo().getAddress();
            }
            
            // The busy flag is set by loginWithAddress, so a second silent relogin while one runs
            // is dropped; a non-silent request still falls through and sends the relogin callback.
            if (account.isBusy() && silentAuth) {
                Z7Logger.fine("ClientCoreProvisioningContentHandler", "Already processing relogin");
            } else if (error != null && error.getErrorCode().equals(ErrorCode.RELOGIN_BLOCKED)) {
                account.setStatus((byte) 8);
            } else {
                String isp = account.isp;
                // Precedence groups this as (silent and isp "msn" and 258 activated and empty
                // password) or not silent. Example: silentAuth false with a stored password still
                // sends the callback; silentAuth true for isp "work" with no error goes to
                // loginWithAddress.
                if ((silentAuth && "msn".equals(isp) && account.isActivated((short) 258)
                        && account.getPassword().length() <= 0) || !silentAuth) {
                    
                    account.setStatus((byte) 4);
                    Bundle bundle = broadcaster.createCallbackBundle(CallbackType.Z7_CALLBACK_RELOGIN_REQUIRED.getCode(),
                            account.accountId, 0, account.username, null);
                    broadcaster.sendCallback(bundle, account.getSourceId());
                } else if (error != null && error.getErrorCode().equals(ErrorCode.IGNORE_CERT_REQUIRED)) {
                    account.setStatus((byte) 6);
                    Bundle bundle = broadcaster.createCallbackBundle(CallbackType.Z7_CALLBACK_IGNORE_CERT_REQUIRED.getCode(), account.accountId);
                    broadcaster.sendCallback(bundle, account.getSourceId());
                } else {
                    loginWithAddress(account, address);
                }
            }
        }
    }

    
    /**
     * Updates the account from the address, marks it busy and stores it back in the cache before
     * submitting the login, so a relogin request arriving meanwhile sees the flag; onSearchResult
     * clears it when a LOGIN task fails with no FeedEntry in param 1. The login task id is
     * discarded.
     */
    public void loginWithAddress(Z7Account account, TransportAddress address) {
        account.updateParams(address);
        account.setBusy(true);
        accountManager.putItem(account);
        login(account);
    }
    
    /**
     * An invalid relay challenge is logged at severe level and schedules a disconnect, passing
     * false as its flag.
     */
    @Override
    public void onChallengeInvalid(Failure error) {
        Z7Logger.severe("ClientCoreProvisioningContentHandler", "relayChallengeInvalidCallback " + error);
        sessionManager.scheduleDisconnect(false);
    }

    /**
     * Scope and string results are delivered to the task manager under their token, with the
     * config entry or the string as payload.
     */
    @Override
    public void onScopeResult(Object contextObject, Failure error, FeedEntry config) {
        taskManager.deliverResult(contextObject, error, config);
    }
    
    @Override
    public void onStringResult(Object contextObject, Failure error, String result) {
        taskManager.deliverResult(contextObject, error, result);
    }
    
    /**
     * Acts only when the packet's source address equals the connection address of a cached
     * account; the scan stops at the first match and the wiper is refreshed once. With no accounts
     * or no match, only the log line remains.
     */
    @Override
    protected void onRegisterRequest(PacketHeader packetHeader, FeedEntry args) {
        Z7Logger.info("ClientCoreProvisioningContentHandler", "Wiping device");
        boolean accepted = false;
        for (Iterator iterator = accountManager.getAllAccounts().iterator(); iterator.hasNext();) {
            Z7Account account = (Z7Account) iterator.next();
            if (account.getConnectionInfo().getAddress().equals(packetHeader.getSourceAddress())) {
                accepted = true;
                break;
            }
        }
        if (accepted) {
            wiper.refresh();
        }
    }

    /**
     * Slot 1 of the arguments holds a failure; when it is absent the number is read from field 26,
     * otherwise it stays null. Either way the validation state gets exactly one call, receiving
     * null on failure.
     */
    @Override
    protected void onRelayInvalid(PacketHeader packetHeader, FeedEntry args) {
        Z7Logger.fine("ClientCoreProvisioningContentHandler", "MSISDN set command received: " + packetHeader + " ARGS: " + args);
        String msisdn = null;
        Failure result = args.getFailure(1);
        if (result == null) {
            msisdn = args.getString(26);
        } else {
            Z7Logger.info("ClientCoreProvisioningContentHandler", "MSISDN Validation failed with error: " + result);
        }
        sessionManager.getValidationState().handleValidationResult(msisdn);
    }

    /**
     * The destination address code is the local account id, and field 76 picks the content type,
     * where 0 (the default) means all. Each of 256, 258 and 257 (mail, contacts, calendar in the
     * log lines) is reset only when its service state is 1: sync state cleared, sync map flushed,
     * and for mail and calendar the data store prepared. Example: type 258 with contacts active
     * resets only contacts and skips the settings package. The recovery payload is sent whenever
     * the account exists.
     */
    @Override
    protected void handleFullDataRecovery(PacketHeader packetHeader, Object info, FeedEntry args) {
        byte localId = packetHeader.getDestinationAddress().getCode();
        short contentType = args.getShort(76, (short) 0);
        Z7Account account = accountManager.getItemById(localId);
        if (account != null) {
            Z7Logger.info("ClientCoreProvisioningContentHandler", "Full data recovery for account " + localId
                    + ((contentType != 0) ? (" content " + contentType) : ""));
            if (contentType == 0 || contentType == 256) {
                if (account.getServiceState((short) 256) == 1) {
                    Z7Logger.fine("ClientCoreProvisioningContentHandler", "Doing reset for mail");
                    SyncService service = account.getDataStore((short) 256);
                    service.clearState();
                    service.getSyncMap().flush();
                    service.getSyncMap().getItemAt(0);
                    service.getDataStore().prepare();
                }
            }
            
            // The contacts outcome is kept in a flag because the full settings package below is
            // told whether contacts were reset.
            boolean resetContacts = false;
            if (contentType == 0 || contentType == 258) {
                if (account.getServiceState((short) 258) == 1) {
                    resetContacts = true;
                }
            }
            if (resetContacts) {
                Z7Logger.fine("ClientCoreProvisioningContentHandler", "Doing reset for contacts");
                SyncService service = account.getDataStore((short) 258);
                service.clearState();
                service.getSyncMap().flush();
                service.getSyncMap().getItemAt(0);
            }

            if (contentType == 0 || contentType == 257) {
                if (account.getServiceState((short) 257) == 1) {
                    Z7Logger.fine("ClientCoreProvisioningContentHandler", "Doing reset for calendar");
                    SyncService service = account.getDataStore((short) 257);
                    service.clearState();
                    service.getSyncMap().flush();
                    service.getSyncMap().getItemAt(0);
                    service.getDataStore().prepare();
                }
            }
            
            // Only a full recovery (type 0) rebuilds and commits all settings for the account.
            if (contentType == 0) {
                Z7Logger.fine("ClientCoreProvisioningContentHandler", "Sending all settings for account " + account.nickname
                        + " (id=" + localId + ")");
                account.getServiceManager().prepareSettingsPackage(true, resetContacts);
                account.getServiceManager().commit();
            }
            account.getConnectionInfo().sendPayload(info);
            
        } else {
            // Unknown local ids are only warned about; no payload is sent.
            Z7Logger.warning("ClientCoreProvisioningContentHandler", "Full data recovery received for unknown local id:" + localId);
        }
        
    }
    
    /**
     * Returns the id of the first provisioning task, or -1 when buildConnector yields nothing or
     * the cache already holds an account matching the entry. Field 38, when set, is copied into
     * 22, field 54 gets the account id and 82 is set true before the task starts.
     */
    public int submitConnector(Z7Account account, ChangeListener listener) {
        FeedEntry feedEntry = buildConnector(account);
        int taskId = -1;
        if (feedEntry != null && !accountManager.matchesAccount(feedEntry)) {
            Z7Logger.warning("ClientCoreProvisioningContentHandler", "sending login with " + Z7Service.maskCredentials(feedEntry));
        
            Object secEndp = feedEntry.getValue(38);
            if (secEndp != null) {
                feedEntry.setValue(22, secEndp);
            }
        
            // Configurations that cannot be resolved fall back to the "work" ISP.
            short type = feedEntry.getShort(10, (short) 1);
            // With no account type, a field 10 type of 0, 1 or 3 (1 when absent) always forces
            // "work" into field 49, and any other type only when 49 is missing. Example: type 2
            // with 49 "msn" keeps "msn"; type 1 with 49 "msn" becomes "work".
            if (feedEntry.getValue(ContactFields.ACCOUNT_TYPE) == null
                    && (type == 0 || type == 3
                    || type == 1 || feedEntry.getString(49) == null)) {
                Z7Logger.fine("ClientCoreProvisioningContentHandler", "WORK BRAND:" + feedEntry.getString(49));
                feedEntry.setValue(49, "work");
            }
        
            feedEntry.setValue(54, Integer.valueOf(account.accountId));
            feedEntry.setValue(82, Boolean.valueOf(true));
            // Entries with an account type, which buildConnector sets for isp_type 2, 3 and 6, get
            // an empty field 49; the "work" branch above never runs for them.
            if (feedEntry.getValue(ContactFields.ACCOUNT_TYPE) != null) {
                feedEntry.setValue(49, "");
            }
            taskId = registerOrLookup(feedEntry, account, listener);
        }
        return taskId;
        
    }

    /**
     * A field 22 equal to "default.im", ignoring case, skips service lookup and registers the
     * endpoint directly; any other value, including a missing one, starts with LOOKUP_SERVICE,
     * whose completion chains on to registration.
     */
    public int registerOrLookup(FeedEntry feedEntry, Z7Account account, ChangeListener callback) {
        if (feedEntry.getString(22, "").equalsIgnoreCase("default.im")) {
            return registerEndpoint(feedEntry, account, callback);
        } else {
            return lookupService(feedEntry, account, callback);
        }
    }

    /**
     * Synchronized on the handler like processTaskCompletion, so these two never run for different
     * tasks at once. LOGOUT tasks are built without an account, so theirs comes from param 2.
     * SUCCESS goes to processTaskCompletion; a canceled LOGIN resumes the account's sync queue;
     * any other result runs the failure path below.
     */
    @Override
    public synchronized void onSearchResult(SDTask task, Result result) {
        Z7Logger.info("ClientCoreProvisioningContentHandler", "ClientCoreProvisioningContentHandler notified with task " + task
                + ", result: " + result);
        SdTaskType type = null;
        
        if (task != null) {
            type = task.getType();
        }

        Z7Account account = task.getAccount();

        if (task.getType() == SdTaskType.LOGOUT) {
            account = (Z7Account) task.getParam(2);
        }
        

        if (Result.SUCCESS.equals(result)) {
            processTaskCompletion(task);
        } else if (Result.CANCELED.equals(result)) {
            Z7Logger.fine("ClientCoreProvisioningContentHandler", task.getId() + " has been canceled. Task type is " + task.getType());
            if (type == SdTaskType.LOGIN) {
                task.getAccount().processSyncQueue();
            }
        } else {
            ChangeListener callback = getTaskCallback(task);
            // A missing failure under 10009 yields UNKNOWN and a new Failure carrying it, so e is
            // never null below.
            ErrorCode errorCode = ErrorCode.UNKNOWN;
            Failure e = task.getFailure(10009);
            if (e != null) {
                errorCode = task.getFailure(10009).getErrorCode();
            } else {
                e = new Failure(errorCode);
            }
            Z7Logger.fine("ClientCoreProvisioningContentHandler", type + " Received error:" + errorCode);

            boolean failed = false;

            // VALIDATE_URL reports state 2 and SEND_MARKETING_MAIL state 3, matching their success
            // states in processTaskCompletion; ADD_ISP_SERVER reports 7 for RELOGIN_REQUIRED and 4
            // for bad credentials or username, and no state for other codes. All of them then
            // reach the failure report at the end.
            if (type == SdTaskType.VALIDATE_URL) {
                callback.onChanged(2, false);
            } else if (type == SdTaskType.SEND_MARKETING_MAIL) {
                callback.onChanged(3, false);
            } else if (type == SdTaskType.ADD_ISP_SERVER) {
                FeedEntry fail = task.getFeedEntry(1);
                if (fail != null) {
                    fail.getString(49, "");
                }
                if (errorCode.equals(ErrorCode.RELOGIN_REQUIRED)) {
                    callback.onChanged(7, false);
                } else if (errorCode.equals(ErrorCode.INVALID_CREDENTIALS) || errorCode.equals(ErrorCode.INVALID_USERNAME)) {
                    callback.onChanged(4, false);
                }
            } else if (type == SdTaskType.LOGIN) {

                FeedEntry fail = task.getFeedEntry(1);
                TransportAddress address = account.getConnectionInfo().getAddress();
                // The provider as initTempAccount names it: none is "work", an empty one (the
                // Other connector's, the user's own servers) is "".
                String isp;
                // An entry in param 1 gives the provider from field 49, defaulting to "work";
                // without one, a busy account (set by loginWithAddress) is marked failed and
                // released, and the provider comes from the account.
                if (fail != null) {
                    isp = fail.getString(49, "work");
                } else {
                    if (account.isBusy()) {
                        failed = true;
                        account.setBusy(false);
                    }
                    isp = account.isp;
                }

                // Credentials refused at the Other connector and certificate errors return early:
                // the listener gets state 4 (the wizard asks for the user's own servers) or 6, and
                // neither the status update nor the failure report below runs. A provider's
                // connector that refuses the credentials gets the failure report, whose text the
                // wizard shows.
                if ((errorCode.equals(ErrorCode.INVALID_CREDENTIALS) || errorCode.equals(ErrorCode.INVALID_USERNAME))
                        && "".equals(isp)) {
                    callback.onChanged(4, false);
                    return;
                } else if (errorCode.equals(ErrorCode.IGNORE_CERT_REQUIRED)) {
                    if (callback != null) {
                        callback.onChanged(6, false);
                    }
                    return;
                } else if (errorCode.equals(ErrorCode.REDIRECT)) {
                    Z7Logger.fine("ClientCoreProvisioningContentHandler", "REDIRECT");
                    // A redirect submits a fresh task of the same type for the same account with
                    // the old flags and a 135000 ms (135 s) timeout. When both the entry and the
                    // account address exist, the address code, brand and device id go into fields
                    // 30, 16 and 17 and params 1 and 3 are carried over; otherwise the new task
                    // starts without them.
                    SDTask newTask = new SDTask(type, account);
                    if (fail != null && address != null) {
                        fail.setValue(30, new Short((short) address.getCode()));
                        fail.setValue(16, Integer.valueOf(address.getBrand()));
                        fail.setValue(17, Integer.valueOf(address.getDeviceId()));
                        newTask.setParam(1, task.getParam(1));
                        newTask.setParam(3, task.getParam(3));
                    }
                    newTask.setFlags(task.getFlags());
                    newTask.setCallback(this);
                    taskManager.submit(newTask);
                    taskManager.scheduleTimeout(newTask, 135000L);
                } else if (account != null && account.status == 1) {
                    logout(account);
                }
            }
            // Redirects report nothing more, and a released busy account only gets status 4.
            // Otherwise a NACK whose message is exactly "nack reason code: 68" stays silent; any
            // other error is reported, after an account for which isMyLifeType() is true is set to
            // status 4 and sent RELOGIN_REQUIRED when that was the code.
            if (!errorCode.equals(ErrorCode.REDIRECT)) {
                if (failed) {
                    account.setStatus((byte) 4);
                } else if (!errorCode.equals(ErrorCode.NACK) || !e.getMessage().equals("nack reason code: 68")) {
                    if (account != null && account.isMyLifeType() && errorCode.equals(ErrorCode.RELOGIN_REQUIRED)) {
                        account.setStatus((byte) 4);
                        Bundle bundle = broadcaster.createCallbackBundle(CallbackType.Z7_CALLBACK_RELOGIN_REQUIRED.getCode(),
                                account.accountId, 0, account.username, null);
                        broadcaster.sendCallback(bundle, account.getSourceId());
                    }
                    // A listener that is a BaseService finishes itself with the error, except for
                    // LOGOUT tasks; in all other cases the provisioning-failure notifier reports
                    // it for the account.
                    if (callback instanceof BaseService && task != null && task.getType() != SdTaskType.LOGOUT) {
                        ((BaseService) callback).markFinishedWithError(e);
                    } else {
                        ProvisioningFailureNotifier.notifyProvisioningFailed(account, e);
                    }
                }
            }
        }
    }

    /**
     * State changes sent to this handler as a ChangeListener are ignored.
     */
    @Override
    public void onChanged(int state, boolean success) {
        // Nothing to do.
    }

    /**
     * Applies a successful task's result, then submits the next task of the chain, passing the
     * finished task's reference id on to it. Early returns (provisioning required, a login
     * canceled by the user) end the chain there.
     */
    private synchronized void processTaskCompletion(SDTask task) {

        int taskId = task.getReferenceId();
        FeedEntry feedEntry = task.getFeedEntry(1);
        ChangeListener callback = getTaskCallback(task);

        SdTaskType type = task.getType();
        Z7Account account = task.getAccount();
        if (type == SdTaskType.LOGOUT) {
            account = (Z7Account) task.getParam(2);
            // The endpoint entry, keyed by the account id narrowed to a byte and the account's
            // connection address, is removed from the transport settings.
            environment.getTransportSettings().removeEndpointInfo((byte)account.accountId, account.getConnectionInfo().getAddress());
            Z7Logger.finest("ClientCoreProvisioningContentHandler", "endpoint removed");
        } else if (type == SdTaskType.LOOKUP_SERVICE) {

            // The lookup answer arrives under 10009 as a FeedEntry; fields 16 and 17 form an
            // address that is only logged, and field 10 gives the type, -1 when absent.
            FeedEntry extraData = task.getFeedEntry(10009);
            if (extraData != null) {
                int brandId = extraData.getInt(16, -1);
                int deviceId = extraData.getInt(17, -1);
                TransportAddress address = new TransportAddress(brandId, deviceId, (byte) 0);
                Z7Logger.fine("ClientCoreProvisioningContentHandler", "address:" + address);
                Z7Logger.fine("ClientCoreProvisioningContentHandler", "ARGS:" + extraData);
                short type2 = extraData.getShort(10, (short) -1);
                // For type 1 the accounts provider counts accounts with scope 1 and a status other
                // than 5; if any exist, PROVISIONING_REQUIRED is posted, the listener gets state 7
                // and the chain stops. The finally block closes the cursor on that early return
                // too.
                if (type2 == 1) {
                    Cursor accountCountCursor = environment.getContext()
                            .getContentResolver()
                            .query(Accounts.accountCountUri, new String[] { "scope" },
                                    "scope=1 AND status!=5", null, null);
                    if (accountCountCursor != null) {
                        try {
                            long count = accountCountCursor.moveToFirst() ? accountCountCursor.getLong(0) : 0;
                            Z7Logger.fine("ClientCoreProvisioningContentHandler", "EE provisioned?" + count);
                            if (count != 0) {
                                ErrorNotifier.sendErrorNotification(environment.getHandler(), environment.getContext(), ErrorCode.PROVISIONING_REQUIRED);
                                callback.onChanged(7, false);
                                return;
                            }
                        } finally {
                            accountCountCursor.close();
                        }
                    }
                }
                // A type from the lookup overwrites field 10 and the 16 and 17 values in the
                // task's own entry, which the chained task then shares through param 1.
                if (type2 != -1) {
                    feedEntry.setValue(10, Short.valueOf(type2));
                    feedEntry.setValue(17, extraData.getValue(17));
                    feedEntry.setValue(16, extraData.getValue(16));
                }
            }
        } else if (type == SdTaskType.LOGIN) {
            if (account.status == 5) {
                Z7Logger.fine("ClientCoreProvisioningContentHandler", "User cancel the login process for " + account.nickname);
                // The user has canceled the account creation during login
                return;
            }
            
            // With an entry, the account gets its nickname from buildAccountLabel, field 66 gets
            // the random-password flag, and the settings list and settings entry are unpacked from
            // the array stored by onLoginResult.
            if (feedEntry != null) {
                account.nickname = buildAccountLabel(feedEntry);
                Object[] result = (Object[]) task.getParam(10009);
                feedEntry.setValue(66, result[0]);
                List settings = (List) result[1];
                FeedEntry javaSettings = (FeedEntry) result[2];
                if (javaSettings != null && javaSettings.hasValue(ContactFields.LOGIN_EMAIL)) {
                    // Setting the email here matters: initTempAccount below fills the email from
                    // the entry only when the account's email is still empty.
                    account.email = javaSettings.getString(ContactFields.LOGIN_EMAIL, "");
                    Z7Logger.info("ClientCoreProvisioningContentHandler", "Email address received in Login Callback: " + account.email);
                } else {
                    Z7Logger.warning("ClientCoreProvisioningContentHandler", "Email address NOT Received in Login Callback");
                }
                Connector connector = ConnectorParser.parseConnector(feedEntry);
                
                // populate transient fields of the account
                initTempAccount(feedEntry, account, connector);

                // initTempAccount has to run before makeNameUnique and before ImFeatures reads
                // account.isp, since it sets the isp, names and credentials from the entry and
                // connector.
                accountManager.makeNameUnique(account);
                account.finishLogin(callback, settings, javaSettings, true);

                // When isMyLifeType() holds and the connector is enabled, "invisible-sign-in" is
                // added to the IM features kept in that account's preferences.
                if (account.isMyLifeType() && connector.isEnabled()) {
                    Z7Preferences preferences = PreferencesProvider.forAccount(environment.getContext(), account.accountId);
                    ImFeatures features = new ImFeatures(account.isp, new PreferenceStore(preferences));
                    features.addFeature("invisible-sign-in");
                }
                
            } else {
                // Without an entry the login is finished with no settings and false as the last
                // flag.
                account.finishLogin(callback, null, null, false);
            }
        } else if (type == SdTaskType.ADD_ISP_SERVER) {
            // The server's answer under 10009 is merged into the task's entry, so the
            // REGISTER_ENDPOINT task chained below sees it.
            feedEntry.merge((FeedEntry) task.getParam(10009));
        } else if (type == SdTaskType.VALIDATE_URL) {
            Z7Logger.fine("ClientCoreProvisioningContentHandler", "Got URL:" + task.getParam(10009));
            // The validated URL goes into field 24 of the caller's entry before the listener gets
            // state 2 with success.
            feedEntry.setValue(24, task.getParam(10009));
            callback.onChanged(2, true);
        } else if (type == SdTaskType.SEND_MARKETING_MAIL) {
            callback.onChanged(3, true);
        } else if (type == SdTaskType.NACK_DETAILS) {
            // The detail code arrives as an Integer under 10009, and param 1 holds a Byte that is
            // only logged. Codes 3 and 5 post SUBSCRIPTION_NOT_FOUND and stop sync; any other code
            // sets status 6, posts ACCOUNT_EXPIRED and disables the endpoint; a null code does
            // nothing.
            Integer nackDetailCode = (Integer) task.getParam(10009);
            Z7Logger.fine("ClientCoreProvisioningContentHandler", "Received detail for NACK " + (int) ((Byte) task.getParam(1)).byteValue()
                    + ": " + nackDetailCode);
            if (nackDetailCode != null) {
                switch (nackDetailCode) {
                case 3:
                    Z7Logger.fine("ClientCoreProvisioningContentHandler", "Nack reason: Subscription " + account.nickname + " not found");
                    postErrorNotification(account, ErrorCode.SUBSCRIPTION_NOT_FOUND);
                    account.stopSync();
                    break;
                case 5:
                    postErrorNotification(account, ErrorCode.SUBSCRIPTION_NOT_FOUND);
                    account.stopSync();
                    break;
                default:
                    Z7Logger.fine("ClientCoreProvisioningContentHandler", "Nack reason: Account " + account.nickname + " expired");
                    account.setStatus((byte) 6);
                    postErrorNotification(account, ErrorCode.ACCOUNT_EXPIRED);
                    account.setEndpointEnabled(false, true);
                }
            }
        }

        // chain to the next provisioning step
        if (feedEntry != null) {
            // Field 50 (default 1) and a non-empty AUTH_METHOD decide whether ADD_ISP_SERVER is
            // inserted. Example: flags 2 with AUTH_METHOD set gives LOOKUP_SERVICE,
            // ADD_ISP_SERVER, REGISTER_ENDPOINT, LOGIN; flags 1, or the empty AUTH_METHOD written
            // for manually configured isp_type 2, 3 and 6 entries, goes straight from
            // LOOKUP_SERVICE to REGISTER_ENDPOINT.
            int flags = feedEntry.getInt(50, 1);
            boolean enhanced = ((flags == 2 || flags == 3) && !TextUtils
                    .isEmpty((String) feedEntry.getValue(ContactFields.AUTH_METHOD)));
            SdTaskType newType = nextTaskType(task.getType(), enhanced);
            if (newType != null) {
                // The chained task takes the finished task's account and copies its entry and
                // listener params, reference id and flags.
                SDTask newTask = new SDTask(newType, task.getAccount());
                // migrate user data over
                newTask.setParam(1, task.getParam(1));
                newTask.setParam(3, task.getParam(3));
                newTask.setReferenceId(taskId);
                newTask.setCallback(this);
                Z7Logger.fine("ClientCoreProvisioningContentHandler", "Re-Scheduling task " + task + " with new type " + newTask);
                newTask.setFlags(task.getFlags());
                taskManager.submit(newTask);
            }
        }
    }
    
    /**
     * Posts an error message through the account's session handler and context, wrapping the code
     * in a new Failure and passing the account's isp.
     */
    private static void postErrorNotification(Z7Account account, ErrorCode error) {
        ErrorNotifier.sendErrorMessage(account.getSession().getHandler(), account.getSession().getContext(), new Failure(error), account.isp);
    }
    
    /**
     * LOOKUP_SERVICE leads to ADD_ISP_SERVER when enhanced or REGISTER_ENDPOINT otherwise,
     * ADD_ISP_SERVER to REGISTER_ENDPOINT, REGISTER_ENDPOINT to LOGIN; LOGIN and every other type
     * give null, which ends the chain.
     */
    private SdTaskType nextTaskType(SdTaskType type, boolean enhancedIcm) {
        SdTaskType result = null;
        if (type == SdTaskType.LOOKUP_SERVICE) {
            result = (enhancedIcm ? SdTaskType.ADD_ISP_SERVER : SdTaskType.REGISTER_ENDPOINT);
        } else if (type == SdTaskType.ADD_ISP_SERVER) {
            result = SdTaskType.REGISTER_ENDPOINT;
        } else if (type == SdTaskType.REGISTER_ENDPOINT) {
            result = SdTaskType.LOGIN;
        } else if (type == SdTaskType.LOGIN) {
            // final
        }
        return result;
    }

    /**
     * Returns param 3 when it is a ChangeListener, and null when it is missing or of another type.
     */
    private ChangeListener getTaskCallback(SDTask t) {
        Object callback = t.getParam(3);
        return (callback == null || !(callback instanceof ChangeListener) ? null : ((ChangeListener) callback));
    }
    
    /**
     * Builds the login FeedEntry for an account from its extras Bundle. The "_connector" extra
     * names the connector and is removed once read; null is returned when it is missing, or when
     * no cached connector matches and neither isGsdEnabled nor isRelayless holds. Credentials,
     * email, server choice and flags from the extras are then written into the result of
     * connector.copy().
     */
    private FeedEntry buildConnector(Z7Account account) {
        Bundle accountArgs = account.getExtras();
        String connectorName = accountArgs.getString("_connector");
        Z7Logger.finest("ClientCoreProvisioningContentHandler", "Fetching connector :" + connectorName);
        FeedEntry result;
        if (connectorName == null) {
            Z7Logger.severe("ClientCoreProvisioningContentHandler", "connector fetch failed.");
            result = null;
        } else {
            accountArgs.remove("_connector");
            FeedEntry connector = findConnector(connectorName);
            if (connector == null) {
                // A relayless engine needs no discovered connector: the login extras name the server.
                if (!environment.getServerConfig().isGsdEnabled() && !environment.getServerConfig().isRelayless()) {
                    Z7Logger.severe("ClientCoreProvisioningContentHandler", "service fetch failed.");
                    return null;
                }
                // Without a cached connector, a minimal entry is built from the account's kind
                // (field 10) and isp (field 49).
                connector = new FeedEntry();
                connector.setValue(10, Short.valueOf((short) account.kind));
                connector.setValue(49, account.isp);
            }
            FeedEntry feedEntry = connector.copy();
            // A "url" extra switches to the first sub-connector in list 63, carrying field 24 over
            // from the parent; without sub-connectors the parent entry is kept.
            if (accountArgs.containsKey("url")) {
                String syncKey = feedEntry.getString(24);
                if (feedEntry.hasValue(63)) {
                    List extraEntries = feedEntry.getList(63);
                    feedEntry = (FeedEntry) extraEntries.get(0);
                    feedEntry.setValue(24, syncKey);
                    Z7Logger.warning("ClientCoreProvisioningContentHandler", "switched to found sub-connector! " + feedEntry
                            + " list size was " + extraEntries.size());
                } else {
                    Z7Logger.severe("ClientCoreProvisioningContentHandler", "OWA indicatoin but no sub-connectors.");
                }
            }
            
            String username = accountArgs.getString("username");
            String password = accountArgs.getString("password");
            String email = accountArgs.getString("email");
            int isp_type = accountArgs.getInt("isp_type");
            // A "server" extra completes a bare username, so "user" with server "host" becomes
            // "user@host"; a username already holding "@" is left as is.
            if (accountArgs.containsKey("server") && !username.contains("@")) {
                username = username + "@" + accountArgs.getString("server");
            }
            // An email fills an empty or missing username and is written to field 12.
            if (email != null) {
                if (username == null || username.length() == 0) {
                    username = email;
                }
                if (isp_type == 6 || isp_type == 2 || isp_type == 3) {
                    // isp_type 2 maps to account type 0, while 3 and 6 map to 1. Without the
                    // auto-config extra, the servers, ports and SSL typed on ProvOther's pages are
                    // used; where none were typed, port 110 for type 2 or 143 otherwise, SMTP 25,
                    // and all flags false.
                    feedEntry.setValue(ContactFields.ACCOUNT_TYPE, Integer.valueOf(isp_type == 2 ? 0 : 1));
                    feedEntry.setValue(49, "");
                    if (accountArgs.getString("" + ContactFields.AUTO_CONFIG) == null) {
                        feedEntry.setValue(ContactFields.AUTH_METHOD, "");
                        feedEntry.setValue(ContactFields.SERVER_PORT,
                                accountArgs.getString("" + ContactFields.INCOMING_PORT, isp_type == 2 ? "110" : "143"));
                        feedEntry.setValue(ContactFields.SMTP_PORT, accountArgs.getString("" + ContactFields.OUTGOING_PORT, "25"));
                        feedEntry.setValue(ContactFields.USE_SSL, Boolean.valueOf(accountArgs.getBoolean("" + ContactFields.INCOMING_SSL)));
                        for (int key : new int[] {ContactFields.INCOMING_SERVER, ContactFields.INCOMING_AUTH_TYPE,
                                ContactFields.OUTGOING_SERVER, ContactFields.OUTGOING_SSL, ContactFields.OUTGOING_AUTH,
                                ContactFields.OUTGOING_USERNAME, ContactFields.OUTGOING_PASSWORD}) {
                            feedEntry.setValue(key, accountArgs.get("" + key));
                        }
                        feedEntry.setValue(ContactFields.USE_TLS, Boolean.valueOf(false));
                        feedEntry.setValue(ContactFields.VERIFY_CERT, Boolean.valueOf(false));
                        feedEntry.setValue(ContactFields.ALLOW_INSECURE, Boolean.valueOf(false));
                    } else {
                        feedEntry.setValue(ContactFields.EMAIL_ADDRESS, email);
                        feedEntry.setValue(ContactFields.USERNAME, username);
                        feedEntry.setValue(ContactFields.PASSWORD, password);
                        feedEntry.setValue(ContactFields.AUTH_METHOD, accountArgs.get("" + ContactFields.AUTH_METHOD));
                        // Ports arrive as strings in the extras and are parsed to Integer here.
                        feedEntry.setValue(ContactFields.SERVER_PORT, Integer.valueOf(accountArgs.getString("" + ContactFields.SERVER_PORT)));
                        feedEntry.setValue(ContactFields.USE_SSL, accountArgs.get("" + ContactFields.USE_SSL));
                        feedEntry.setValue(ContactFields.ALLOW_INSECURE, accountArgs.get("" + ContactFields.ALLOW_INSECURE));
                        feedEntry.setValue(ContactFields.AUTO_CONFIG, accountArgs.get("" + ContactFields.AUTO_CONFIG));
                        feedEntry.setValue(ContactFields.SMTP_PORT, Integer.valueOf(accountArgs.getString("" + ContactFields.SMTP_PORT)));
                        feedEntry.setValue(ContactFields.USE_TLS, accountArgs.get("" + ContactFields.USE_TLS));
                        feedEntry.setValue(ContactFields.VERIFY_CERT, accountArgs.get("" + ContactFields.VERIFY_CERT));
                        feedEntry.setValue(ContactFields.SYNC_CALENDAR, accountArgs.get("" + ContactFields.SYNC_CALENDAR));
                        feedEntry.setValue(ContactFields.SYNC_CONTACTS, accountArgs.get("" + ContactFields.SYNC_CONTACTS));
                        // Field 50 set to isp_type makes types 2 and 3 take the ADD_ISP_SERVER
                        // step after lookup when AUTH_METHOD is non-empty; type 6 never does.
                        feedEntry.setValue(50, Integer.valueOf(isp_type));
                    }
                }
                feedEntry.setValue(12, email);
            }
            feedEntry.setValue(20, username);
            feedEntry.setValue(15, password);

            // Field 89, which initTempAccount reads as pushEnabled, is set for the "msn" provider
            // and for field 10 types 3 and 8.
            if (feedEntry.getString(49) != null && feedEntry.getString(49).equals("msn")) {
                feedEntry.setValue(89, Boolean.valueOf(true));
            } else {
                int user = feedEntry.getInt(10, -1);
                if (user == 3 || user == 8) {
                    feedEntry.setValue(89, Boolean.valueOf(true));
                }
            }
            // The "url" extra fills field 24 only when it is absent or null, so a non-null URL
            // already in the entry wins.
            if (accountArgs.containsKey("url") && (!feedEntry.hasValue(24) || feedEntry.getValue(24) == null)) {
                feedEntry.setValue(24, accountArgs.getString("url"));
            }

            // A "connector" extra names the endpoint explicitly in fields 22 and 38 and drops the
            // sub-connector list.
            if (accountArgs.containsKey("connector")) {
                feedEntry.setValue(22, accountArgs.getString("connector"));
                feedEntry.setValue(38, accountArgs.getString("connector"));
                feedEntry.removeValue(63);
            }

            // From the ISP server list, the entry at the "server_pos" extra (0 by default)
            // supplies field 34, which initTempAccount reads as the sync interval.
            List servers = feedEntry.getList(46);
            Z7Logger.finest("ClientCoreProvisioningContentHandler", "servers under isp found :" + servers);
            if (servers != null) {
                FeedEntry server = (FeedEntry) servers.get(accountArgs.getInt("server_pos", 0));
                feedEntry.setValue(34, server.getValue(34));
            }

            if (accountArgs.containsKey("ignore_cert")) {
                feedEntry.setValue(59, Boolean.valueOf(accountArgs.getBoolean("ignore_cert")));
            }

            if (accountArgs.containsKey("stagedID")) {
                feedEntry.setValue(28, Long.valueOf(accountArgs.getLong("stagedID")));
            }
            // Field 38 is moved into 22 and removed, so field 22 ends up with the endpoint name
            // whichever way it was given.
            if (feedEntry.getValue(38) != null) {
                feedEntry.setValue(22, feedEntry.getValue(38));
                feedEntry.removeValue(38);
                Z7Logger.finest("ClientCoreProvisioningContentHandler", "fornow");
            }
            
            // With push enabled in the server config, EAS accounts get field 104 set true.
            if (environment.getServerConfig().isPushEnabled() && account instanceof EasAccount) {
                feedEntry.setValue(104, Boolean.valueOf(true));
            }
            
            result = feedEntry;
        }
        return result;
    }
    
    /**
     * Searches the email scopes first and the scopes5 list only when nothing matched there.
     */
    private FeedEntry findConnector(String connectorName) {
        FeedEntry retFe = findConnectorInServers(CommonAdapter.emailScopes, connectorName);
        return retFe == null ? findConnectorInServers(CommonAdapter.scopes5, connectorName) : retFe;
    }

    /**
     * Returns null when the cache holds no settings for these scopes.
     */
    private FeedEntry findConnectorInServers(List scopes, String connectorName) {
        ConnectorData result = accountManager.getCachedSettings(scopes);
        return (result != null ? findMatchingConnector(connectorName, result.getEntries()) : null);
    }
    
    /**
     * Walks the server entries in order; within each, a sub-connector in list 63 whose field 10 is
     * 8 and whose field 11 name matches, ignoring case, is returned before the entry's own name is
     * compared. The first match wins; null when nothing matches or the list is null.
     */
    private static FeedEntry findMatchingConnector(String connectorName, List servers) {
        if (servers != null) {
            for (Iterator i = servers.iterator(); i.hasNext();) {
                FeedEntry feedEntry = (FeedEntry) i.next();
                List additional = feedEntry.getList(63);
                if (additional != null && !additional.isEmpty()) {
                    for (Iterator j = additional.iterator(); j.hasNext();) {
                        FeedEntry subAccount = (FeedEntry) j.next();
                        if ((subAccount.getInt(10, -1) == 8)
                                && connectorName.equalsIgnoreCase(subAccount.getString(11))) {
                            return subAccount;
                        }
                    }
                }
                if (connectorName.equalsIgnoreCase(feedEntry.getString(11))) {
                    return feedEntry;
                }
            }
        }

        return null;
    }

    /**
     * Fills the account's transient fields from the finished login entry and the parsed connector.
     * The connector's server gives the isp: null becomes "work", empty becomes "other", anything
     * else is kept. The kind takes the connector port, with -1 mapped to 1; the sync interval
     * comes from field 34, falling back to the first ISP server's interval. Username, password and
     * pushEnabled come from fields 20, 15 and 89, defaulting to "", "" and false.
     */
    private static void initTempAccount(FeedEntry feedEntry, Z7Account newAccount, Connector connector) {
        feedEntry.setValue(54, Integer.valueOf(newAccount.accountId));
        String value = connector.getServer();
        if (value == null) {
            newAccount.isp = "work";
        } else if (value.length() <= 0) {
            newAccount.isp = "other";
        } else {
            newAccount.isp = value;
        }

        value = connector.getName();
        newAccount.serverName = (value == null ? "" : value);
        newAccount.securityType = connector.getType();
        short port = connector.getPort();
        newAccount.kind = (port == -1 ? 1 : port);
        newAccount.displayName = feedEntry.getString(22, "");
        newAccount.syncInterval = feedEntry.getInt(34, -1);

        if (newAccount.syncInterval == -1) {
            List servers = connector.getEntries();
            if (servers != null && servers.size() > 0) {
                newAccount.syncInterval = ((ISPServer) servers.get(0)).getSyncInterval();
            }
        }
        newAccount.syncKey = feedEntry.getString(24);
        // An email already set, such as the one from the login settings, is kept.
        if (TextUtils.isEmpty(newAccount.email)) {
            newAccount.email = feedEntry.getString(ContactFields.EMAIL_ADDRESS, "");
        }
        newAccount.username = feedEntry.getString(20, "");
        newAccount.pushEnabled = feedEntry.getBoolean(89, false);
        newAccount.setPassword(feedEntry.getString(15, ""));

        Z7Logger.fine("ClientCoreProvisioningContentHandler", "Initialized temp account with id : " + newAccount.accountId);
    }

    // The label suffix depends on the connector type.
    private static String buildAccountLabel(FeedEntry fe) {
        // Builds "name (suffix)" where name is field 20 up to any "@", and field 10 (default 1)
        // picks the suffix. Example: "user@host" with type 1 and field 22 "Work Mail" gives "user
        // (Work Mail)".
        String label = fe.getString(20, "");
        if (label.contains("@")) {
            label = label.substring(0, label.indexOf('@'));
        }
        String value = "";
        switch (fe.getShort(10, (short) 1)) {
        case 0:
        case 1:
            value = fe.getString(22);
            break;
        // Type 2 uses the connector name in field 11 when field 50 is 1 (its default), otherwise
        // the domain of the email in field 12, so "a@host" gives "host".
        case 2:
            if (fe.getInt(50, 1) == 1) {
                value = fe.getString(11);
            } else {
                value = fe.getString(12);
                value = value.substring(value.indexOf('@') + 1);
            }
            break;
        case 3:
            value = fe.getString(24);
            if (value.contains("//")) {
                value = value.substring(value.indexOf("//") + 2);
            }
            if (value.contains("/")) {
                value = value.substring(0, value.indexOf('/'));
            }
            break;
        // Any other type returns the bare name with no suffix.
        default:
            return label;
        }

        label += " (" + value + ")";
        return label;
    }
    
    /**
     * The NACK detail code is boxed as an Integer and delivered as the payload, the type that
     * NACK_DETAILS completion casts param 10009 to.
     */
    @Override
    public void onErrorWithCode(Object contextObject, Failure error, int detailCode) {
        Z7Logger.finest("ClientCoreProvisioningContentHandler", "getNackCodeDetailsCallback: Token=" + contextObject + ", Error=" + error
                + ", detailCode=" + detailCode);
        Integer nackCode = new Integer(detailCode);
        taskManager.deliverResult(contextObject, error, nackCode);
    }
    
    /**
     * Request type 2 answered with response type 34 is passed to the environment and counted as
     * SUCCESS; any other unknown pair goes to the base handler, whose result is returned.
     */
    @Override
    protected Result onUnknownResponse(Object contextObject, PacketHeader srcAddr, short reqType, short respType, FeedEntry args) {
        Result result = Result.SUCCESS;
        if (reqType == 2 && respType == 34) {
            environment.submit(args);
        } else {
            result = super.onUnknownResponse(contextObject, srcAddr, reqType, respType, args);
        }
        return result;
    }

    protected FilterTransport value = null;
    
    /**
     * Submits a REGISTER_ENDPOINT task with the entry in param 1, the listener in param 3 and
     * flags 3, and arms a 135000 ms (135 s) timeout; its completion chains to LOGIN. Returns the
     * new task id.
     */
    public int registerEndpoint(FeedEntry feedEntry, Z7Account account, ChangeListener callback) {
        SDTask task = new SDTask(SdTaskType.REGISTER_ENDPOINT, account);
        task.setParam(1, feedEntry);
        task.setParam(3, callback);
        task.setCallback(this);
        task.setFlags(3);
        taskManager.submit(task);
        taskManager.scheduleTimeout(task, 135000L);
        return task.getId();
    }
    
    /**
     * Starts the provisioning chain with a LOOKUP_SERVICE task laid out like registerEndpoint's,
     * including the 135 s timeout.
     */
    public int lookupService(FeedEntry feedEntry, Z7Account account, ChangeListener callback) {
        SDTask task = new SDTask(SdTaskType.LOOKUP_SERVICE, account);
        task.setParam(1, feedEntry);
        task.setParam(3, callback);
        task.setFlags(3);
        task.setCallback(this);
        taskManager.submit(task);
        taskManager.scheduleTimeout(task, 135000L);
        return task.getId();
    }
    
    /**
     * Validation tasks have no account and no timeout; the id is read before submission, and the
     * listener later gets state 2 with the outcome.
     */
    public int validateUrl(FeedEntry feedEntry, ChangeListener callback) {
        SDTask task = new SDTask(SdTaskType.VALIDATE_URL, null);
        task.setParam(1, feedEntry);
        int taskid = task.getId();
        task.setParam(3, callback);
        task.setCallback(this);
        task.setFlags(3);
        taskManager.submit(task);
        return taskid;
    }

    /**
     * Starts a login with the random flag false.
     */
    public int login(Z7Account account) {
        return startLoginTask(account, false);
    }
    
    /**
     * The random flag is stored as a Boolean in param 1; no listener is stored in param 3, so
     * getTaskCallback yields null for this task.
     */
    public int startLoginTask(Z7Account account, boolean random) {
        SDTask t = new SDTask(SdTaskType.LOGIN, account);
        t.setParam(1, Boolean.valueOf(random));
        t.setCallback(this);
        t.setFlags(3);
        taskManager.submit(t);
        return t.getId();
    }

    /**
     * Rejects a null account; otherwise submits a REMOVE_ACCOUNT_DATA task with flags 0 and no
     * entry or listener, and returns its id.
     */
    public int removeAccountData(Z7Account account) {
        if (account == null) {
            throw new IllegalArgumentException("can't logout a null account");
        }
        SDTask logoutTask = new SDTask(SdTaskType.REMOVE_ACCOUNT_DATA, account);
        logoutTask.setFlags(0);
        logoutTask.setCallback(this);
        taskManager.submit(logoutTask);
        return logoutTask.getId();
    }
    
    /**
     * The LOGOUT task is built without an account and carries it in param 2, which onSearchResult
     * and processTaskCompletion read back; its flags are 1. For EAS accounts the policy factory is
     * applied to the session right after submission.
     */
    public int logout(Z7Account account) {
        if (account == null) {
            throw new IllegalArgumentException("can't logout a null account");
        }
        SDTask t = new SDTask(SdTaskType.LOGOUT, null);
        t.setFlags(1);
        t.setCallback(this);
        t.setParam(2, account);
        taskManager.submit(t);
        if (account instanceof EasAccount) {
            PolicyFactory.getInstance(account.getSession().getContext()).applyToAccount(account.getSession());
        }
        return t.getId();
    }

}
