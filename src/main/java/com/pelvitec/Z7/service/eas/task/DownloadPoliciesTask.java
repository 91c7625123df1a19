/*
 * Downloads the server's provisioning policies and decides whether they can be acknowledged. The
 * constructor marks the account's policy as pending. execute completes at once when the server
 * does not support provisioning. When guiFeedback is set, it reloads the saved policy into slot
 * 10009; otherwise it clears the prompt counters and submits a CanProvisionTask. On success,
 * applyPolicies saves the policy and its key, then checks the device security policy. The result
 * either schedules acknowledgment, prompts the user once per prompt kind, or fails the task with a
 * Failure in slot 10009.
 */
package com.pelvitec.Z7.service.eas.task;

import android.content.Intent;

import com.pelvitec.Z7.service.EngineBridge;
import com.pelvitec.Z7.service.account.ItemFactory;
import com.pelvitec.eas.EasException;
import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.mail.service.eas.EasEventHandler;
import com.pelvitec.mail.service.eas.EasSyncRequest;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.eas.policies.SecurityPolicy;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.activesync.AuthorizationException;
import com.pelvitec.activesync.model.provision.PolicySet;
import com.pelvitec.eas.protocol.provision.ProvisionData;
import com.pelvitec.g.task.CanProvisionTask;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;
import com.pelvitec.token.Result;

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
        // The two-argument form takes the network download path.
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
        // The pending mark is cleared again by handleTaskFailed if the task fails.
        this.getEasAccount().markPolicyPending();
        this.guiFeedback = guiFeedback;
    }
    
    /**
     * Start.
     */
    @Override
    public void execute() {
        
        if (!getSyncService().getDeviceInfo().isProvisionSupported()) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "Provisioning is not supported by the Exchange server.");
            }
            getScheduler().complete(this, Result.SUCCESS);
        }
        else if (guiFeedback) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "trying to apply downloaded policies after GUI feedback");
            }
            
            // The policy last saved in the account preferences goes into slot 10009, the slot
            // applyPolicies reads, so the user's response is checked without downloading again.
            putValue(10009, getEasAccount().getAccountPreferences().loadPolicy());
            getScheduler().complete(this, Result.SUCCESS);
        }
        else {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "downloading policies from Exchange server");
            }
            // Clearing the counters on a fresh download lets each prompt kind be shown once more.
            getEasAccount().getAccountPreferences().clearGuiFeedbackCounters();
            submitTask(new CanProvisionTask());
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
    protected boolean onFailure(ActiveSyncException e) throws Failure {
        // Authorization errors are thrown as an AUTHORIZATION_FAILED Failure; every other
        // exception returns false.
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
        if (getSyncService().getDeviceInfo().isProvisionSupported()) {
            applyPolicies();
        }
        else {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "Provisioning skipped because it is not supported by the Exchange server");
            }
            getTaskAccount().scheduleAcknowledgePolicies(getSyncRequest());
        }
    }
    
    @Override
    protected void handleTaskFailed() {
        getEasAccount().resetPolicyState();
        super.handleTaskFailed();
    }
    
    /**
     * Apply policies.
     */
    protected void applyPolicies() {
        ProvisionData provisionData = (ProvisionData) getValue(10009);
        EasAccount easAccount = getEasAccount();
        SecurityPolicy securityPolicy = PolicyFactory.getInstance(easAccount.getSession().getContext());
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "Security policy: " + (securityPolicy == null ? "NULL" : securityPolicy.getClass().getName()));
        }
        // The policy and its key are saved before the security checks, which is what lets a later
        // guiFeedback run reload the same data.
        easAccount.getAccountPreferences().savePolicy(provisionData);
        getSyncService().getDeviceInfo().setPolicyKey(provisionData == null ? null : provisionData.getPolicyKey());
        
        if (!securityPolicy.isEnabled()) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "Admin rights not active. Need the customer confirmation");
            }
            // Counter 1 controls the device-admin prompt. At 0 the counter is raised and the user
            // is prompted. On the next run it is 1, so the task fails with ACTIVATION_REQUIRED.
            if (easAccount.getAccountPreferences().getGuiFeedbackCounter((byte) 1) > 0) {
                
                putValue(10009, new Failure(ErrorCode.ACTIVATION_REQUIRED, Result.ERROR, "Device admin activation required to sign in to this account", null));
                // lastError is set before handleTaskFailed so that the failure handling runs with
                // this cause.
                lastError = new ActiveSyncException(EasException.CODE_POLICIES_NOT_ACCEPTED, "Device admin activation required to sign in to this account");
                handleTaskFailed();
                
            }
            else {
                easAccount.getAccountPreferences().incrementGuiFeedbackCounter((byte) 1);
                if (getSyncRequest() != null) {
                    ItemFactory.register(easAccount, getSyncRequest());
                }
                EngineBridge bridge = getAccount().getSession().getEngineBridge();
                bridge.dispatch(bridge.buildCallback(CallbackType.Z7_CALLBACK_SET_DEVICE_ADMIN.getCode(), getAccount().getAccountId()), getAccount().getSourceId());
                getEasAccount().getSyncContext().getTransport().afterRequest();
            }
            
        }
        else if (provisionData == null) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "Provision data to apply: NULL");
            }
            getTaskAccount().scheduleAcknowledgePolicies(getSyncRequest());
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
                getTaskAccount().scheduleAcknowledgePolicies(getSyncRequest());
            }
            else {
                
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "Provision data to apply: policySet=" + policySet.toString());
                }
                
                // A remote-wipe policy set is acknowledged only when the security policy is
                // active. Otherwise the task fails with REMOTE_WIPE, and slot 21934 receives the
                // account email in quotes.
                if (policySet.isRemoteWipe()) {
                    if (securityPolicy.isActive()) {
                        getTaskAccount().scheduleAcknowledgePolicies(getSyncRequest());
                    }
                    else {
                        putValue(10009, new Failure(ErrorCode.REMOTE_WIPE, Result.ERROR, "Exchange server requires remote wipe, but this is not supported", null));
                        putValue(21934, "'" + easAccount.email + "'");
                        lastError = new ActiveSyncException(EasException.CODE_POLICIES_NOT_ACCEPTED, "Exchange server requires remote wipe, but this is not supported");
                        handleTaskFailed();
                        
                    }
                    
                }
                else {
                    // Compliance is checked both with the provision data and with null before
                    // applyTo runs, and checked again with null afterwards. An account that
                    // applyTo brings into line is therefore still acknowledged.
                    boolean isAllowed = securityPolicy.isAllowed(provisionData, easAccount, easAccount.getSession()) || securityPolicy.isAllowed(null, easAccount, easAccount.getSession());
                    
                    securityPolicy.applyTo(easAccount, easAccount.getSession());
                    
                    if (isAllowed || securityPolicy.isAllowed(null, easAccount, easAccount.getSession())) {
                        getTaskAccount().scheduleAcknowledgePolicies(getSyncRequest());
                    }
                    else {
                        if (getSyncRequest() != null) {
                            ItemFactory.register(easAccount, getSyncRequest());
                        }
                        // Counter 2 controls the device-password prompt, following the same rule
                        // as counter 1: prompt once, then fail with ACTIVATION_REQUIRED.
                        if (easAccount.getAccountPreferences().getGuiFeedbackCounter((byte) 2) > 0) {
                            putValue(10009, new Failure(ErrorCode.ACTIVATION_REQUIRED, Result.ERROR, "Device password required to sign in to this account", null));
                            lastError = new ActiveSyncException(EasException.CODE_POLICIES_NOT_ACCEPTED, "Device password required to sign in to this account");
                            handleTaskFailed();
                        }
                        else {
                            easAccount.getAccountPreferences().incrementGuiFeedbackCounter((byte) 2);
                            
                            // When the account status is 1 the prompt goes through an engine
                            // callback; otherwise a policies-changed intent carrying the account
                            // id is broadcast.
                            if (easAccount.status == 1) {
                                EngineBridge bridge = getAccount().getSession().getEngineBridge();
                                bridge.dispatch(bridge.buildCallback(CallbackType.Z7_CALLBACK_ENTER_DEVICE_PASSWORD.getCode(), getAccount().getAccountId()), getAccount().getSourceId());
                            }
                            else {
                                Intent intent = new Intent("com.valrevio.Z7.POLICIES_CHANGED");
                                intent.putExtra("account_id", getAccount().accountId);
                                easAccount.getSession().getBroadcaster().send(intent, easAccount.getSourceId());
                            }
                            
                            getEasAccount().getSyncContext().getTransport().afterRequest();
                        }
                        
                    }
                    
                }
                
            }
            
        }
    }
    
}
