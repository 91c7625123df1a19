package com.pelvitec.Z7.service.eas.task;

import android.content.Intent;

import com.pelvitec.Z7.service.EngineBridge;
import com.pelvitec.Z7.service.account.ItemFactory;
import com.pelvitec.Z7.service.eas.EasAccount;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.eas.EasSyncRequest;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.eas.policies.SecurityPolicy;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.activesync.AuthorizationException;
import com.pelvitec.activesync.model.provision.PolicySet;
import com.pelvitec.activesync.model.provision.ProvisionData;
import com.pelvitec.g.task.CanProvisionTask;
import com.pelvitec.common.ErrorCode;
import com.pelvitec.common.Failure;
import com.pelvitec.common.Result;

import java.util.logging.Level;

/**
 * The Class DownloadPoliciesTask.
 * 
 * @see com.pelvitec.Z7.service.eas.task.ProvisioningTask
 */
public class DownloadPoliciesTask extends ProvisioningTask {
    
    /** The gui feedback. */
    private boolean guiFeedback = false;
    
    /**
     * Instantiates a new download policies task.
     * 
     * @param request
     *            the request
     * @param eventHandler
     *            the event handler
     */
    public DownloadPoliciesTask(EasSyncRequest request, EasEventHandler eventHandler) {
        this(request, eventHandler, false);
    }
    
    /**
     * Instantiates a new download policies task.
     * 
     * @param request
     *            the request
     * @param eventHandler
     *            the event handler
     * @param guiFeedback
     *            the gui feedback
     */
    public DownloadPoliciesTask(EasSyncRequest request, EasEventHandler eventHandler, boolean guiFeedback) {
        super(SdTaskType.EAS_DOWNLOAD_POLICIES, eventHandler, request);
        // Ping stays paused while policies are handled. handleTaskFailed resets the ping state.
        this.getEasAccount().setPingPaused();
        this.guiFeedback = guiFeedback;
    }
    
    /**
     * Start.
     */
    @Override
    public void start() {
        
        // Servers without provisioning support finish at once with success.
        if (!getSyncService().getServerInfo().isProvisioningSupported()) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "Provisioning is not supported by the Exchange server.");
            }
            getTaskListener().complete(this, Result.SUCCESS);
        }
        else if (guiFeedback) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "trying to apply downloaded policies after GUI feedback");
            }
            
            // After GUI feedback, the stored policy is reused instead of being downloaded again.
            // It is placed under 10009, which applyPolicies reads.
            setTaskValue(10009, getEasAccount().broadcastInfoUpdated().loadPolicy());
            getTaskListener().complete(this, Result.SUCCESS);
        }
        else {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "downloading policies from Exchange server");
            }
            // The counters are cleared so a fresh download gets a new round of user prompts.
            getEasAccount().broadcastInfoUpdated().clearGuiFeedbackCounters();
            submitSubTask(new CanProvisionTask());
        }
    }
    
    /**
     * Check error.
     * 
     * @param e
     *            the activeSyncException
     * @return true, if successful
     * @throws Failure
     *             the Failure
     */
    @Override
    protected boolean checkError(ActiveSyncException e) throws Failure {
        // Authorization errors become an AUTHORIZATION_FAILED failure. All others are left
        // unhandled.
        if (e instanceof AuthorizationException) {
            throw createFailure(ErrorCode.AUTHORIZATION_FAILED, e);
        }
        
        return false;
    }
    
    /**
     * On success.
     */
    @Override
    protected void onSuccess() {
        if (getSyncService().getServerInfo().isProvisioningSupported()) {
            applyPolicies();
        }
        else {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "Provisioning skipped because it is not supported by the Exchange server");
            }
            getTaskManager().findEquivalent(getAccount2());
        }
    }
    
    /**
     * Ping state is reset before the base failure handling runs.
     */
    @Override
    protected void handleTaskFailed() {
        getEasAccount().resetPingState();
        super.handleTaskFailed();
    }
    
    /**
     * Apply policies.
     */
    protected void applyPolicies() {
        // The policy and its key are saved before any check, so they stay stored even when
        // activation then fails.
        ProvisionData provisionData = (ProvisionData) getTaskValue(10009);
        EasAccount easAccount = getEasAccount();
        SecurityPolicy securityPolicy = PolicyFactory.getInstance(easAccount.getSession().getContext());
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "Security policy: " + (securityPolicy == null ? "NULL" : securityPolicy.getClass().getName()));
        }
        easAccount.broadcastInfoUpdated().savePolicy(provisionData);
        getSyncService().getServerInfo().setPolicyKey(provisionData == null ? null : provisionData.getPolicyKey());
        
        if (!securityPolicy.isEnabled()) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "Admin rights not active. Need the customer confirmation");
            }
            // Counter 1 tracks the device-admin prompt. At 0 the user is prompted and the counter
            // is incremented; once it is positive the task fails with ACTIVATION_REQUIRED.
            if (easAccount.broadcastInfoUpdated().getGuiFeedbackCounter((byte) 1) > 0) {
                
                setTaskValue(10009, new Failure(ErrorCode.ACTIVATION_REQUIRED, Result.ERROR, "Device admin activation required to sign in to this account", null));
                lastError = new ActiveSyncException(30, "Device admin activation required to sign in to this account");
                handleTaskFailed();
                
            }
            else {
                easAccount.broadcastInfoUpdated().incrementGuiFeedbackCounter((byte) 1);
                // The item registration happens only when the account has a second account object.
                if (getAccount2() != null) {
                    ItemFactory.register(easAccount, getAccount2());
                }
                EngineBridge bridge = getZ7Account().getSession().getEngine();
                bridge.dispatch(bridge.buildCallback(CallbackType.Z7_CALLBACK_SET_DEVICE_ADMIN.getCode(), getZ7Account().getAccountId()), getZ7Account().getSourceId());
                getEasAccount().sendPendingTransactions().getDispatcher().dispatch();
            }
            
        }
        else if (provisionData == null) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "Provision data to apply: NULL");
            }
            getTaskManager().findEquivalent(getAccount2());
        }
        else {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "Provision data to apply: policyKey=" + provisionData.getPolicyKey());
            }
            PolicySet policySet = provisionData.getPolicySet();
            if (policySet == null) {
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "Provision data to apply: policySet=NULL");
                }
                getTaskManager().findEquivalent(getAccount2());
            }
            else {
                
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "Provision data to apply: policySet=" + policySet.toString());
                }
                
                // A remote wipe is accepted only when the security policy is already active.
                // Otherwise the task fails with REMOTE_WIPE and records the quoted email address
                // under 21934.
                if (policySet.isRemoteWipe()) {
                    if (securityPolicy.isActive()) {
                        getTaskManager().findEquivalent(getAccount2());
                    }
                    else {
                        setTaskValue(10009, new Failure(ErrorCode.REMOTE_WIPE, Result.ERROR, "Exchange server requires remote wipe, but this is not supported", null));
                        setTaskValue(21934, "'" + easAccount.emailAddress + "'");
                        lastError = new ActiveSyncException(30, "Exchange server requires remote wipe, but this is not supported");
                        handleTaskFailed();
                        
                    }
                    
                }
                else {
                    // The policy is applied regardless of this check. Being allowed before or
                    // after applying it lets the task continue.
                    boolean isAllowed = securityPolicy.isAllowed(policySet, easAccount, easAccount.getSession()) || securityPolicy.isAllowed(null, easAccount, easAccount.getSession());
                    
                    securityPolicy.applyTo(easAccount, easAccount.getSession());
                    
                    if (isAllowed || securityPolicy.isAllowed(null, easAccount, easAccount.getSession())) {
                        getTaskManager().findEquivalent(getAccount2());
                    }
                    else {
                        if (getAccount2() != null) {
                            ItemFactory.register(easAccount, getAccount2());
                        }
                        // Counter 2 tracks the device-password prompt. The first time, the user is
                        // prompted; once the counter is positive, the task fails with
                        // ACTIVATION_REQUIRED.
                        if (easAccount.broadcastInfoUpdated().getGuiFeedbackCounter((byte) 2) > 0) {
                            setTaskValue(10009, new Failure(ErrorCode.ACTIVATION_REQUIRED, Result.ERROR, "Device password required to sign in to this account", null));
                            lastError = new ActiveSyncException(30, "Device password required to sign in to this account");
                            handleTaskFailed();
                        }
                        else {
                            easAccount.broadcastInfoUpdated().incrementGuiFeedbackCounter((byte) 2);
                            
                            // Status 1 prompts through the engine callback. Any other status
                            // broadcasts a policies-changed intent carrying the account id.
                            if (easAccount.status == 1) {
                                EngineBridge bridge = getZ7Account().getSession().getEngine();
                                bridge.dispatch(bridge.buildCallback(CallbackType.Z7_CALLBACK_ENTER_DEVICE_PASSWORD.getCode(), getZ7Account().getAccountId()), getZ7Account().getSourceId());
                            }
                            else {
                                Intent intent = new Intent("com.valrevio.Z7.POLICIES_CHANGED");
                                intent.putExtra("account_id", getZ7Account().accountId);
                                easAccount.getSession().getSender().send(intent, easAccount.getSourceId());
                            }
                            
                            // Pending transactions are dispatched after the prompt is sent.
                            getEasAccount().sendPendingTransactions().getDispatcher().dispatch();
                        }
                        
                    }
                    
                }
                
            }
            
        }
    }
    
}
