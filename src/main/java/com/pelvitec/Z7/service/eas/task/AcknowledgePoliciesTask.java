/*
 * Acknowledges provisioning policies with the server and then continues the sync that asked for
 * them. The constructor clears the account's policy state. execute either continues the chained
 * sync at once when there are no policies, or submits an AcknowledgeProvisionTask. onSuccess saves
 * the policy found in task value slot 10009 and stores its policy key on the device info. A
 * failure clears the policy state again before the base failure handling runs.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.mail.service.eas.AccountPreferences;
import com.pelvitec.mail.service.eas.EasEventHandler;
import com.pelvitec.mail.service.eas.EasSyncRequest;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.task.SdTaskType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.eas.protocol.provision.ProvisionData;
import com.pelvitec.g.task.AcknowledgeProvisionTask;
import com.pelvitec.token.Result;

import java.util.logging.Level;

/**
 * The Class AcknowledgePoliciesTask.
 * 
 * @see com.pelvitec.Z7.service.eas.task.ProvisioningTask
 */
public class AcknowledgePoliciesTask extends ProvisioningTask {
    
    /** The policies. */
    private ProvisionData policies;
    
    /**
     * Instantiates a new acknowledge policies task.
     * 
     * @param request
     *            the request
     * @param eventHandler
     *            the event handler
     * @param policies
     *            the policies
     */
    public AcknowledgePoliciesTask(EasSyncRequest request, EasEventHandler eventHandler, ProvisionData policies) {
        super(SdTaskType.EAS_ACKNOWLEDGE_POLICIES, eventHandler, request);
        // The policy state is reset as soon as the task is built, before execute runs, and
        // handleTaskFailed resets it again if the task fails.
        this.getEasAccount().resetPolicyState();
        this.policies = policies;
    }
    
    /**
     * Start.
     */
    @Override
    public void execute() {
        if (policies == null) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7EasProvisioningTask", "No policies applied. Nothing to acknowledge");
            }
            // onSuccess only chains the sync when the policies field is non-null, so this branch
            // is where the sync continues when there is nothing to acknowledge.
            getTaskAccount().runChainedSync(getSyncRequest());
            getScheduler().complete(this, Result.SUCCESS);
        }
        else {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7EasProvisioningTask", "Executing acknowledge policies task");
            }
            submitTask(new AcknowledgeProvisionTask(policies));
        }
    }
    
    @Override
    protected boolean onFailure(ActiveSyncException e) {
        
        // Every ActiveSyncException gets the same false result here; unlike DownloadPoliciesTask,
        // an authorization error is not turned into a thrown Failure.
        return false;
    }
    
    /**
     * On success.
     */
    @Override
    protected void onSuccess() {
        // A remote-wipe policy set resets the PolicyFactory instance for the session context
        // before anything is saved.
        if (policies != null && policies.getPolicySet() != null && policies.getPolicySet().isRemoteWipe()) {
            PolicyFactory.getInstance(getEasAccount().getSession().getContext()).reset();
        }
        // This local shadows the field: what gets saved comes from slot 10009. The constructor's
        // policies only decide the remote-wipe reset and whether the sync is chained.
        ProvisionData policies = (ProvisionData) getValue(10009);
        AccountPreferences prefs = getEasAccount().getAccountPreferences();
        prefs.savePolicy(policies);
        // Null provision data clears the device policy key instead of failing.
        getSyncService().getDeviceInfo().setPolicyKey(policies == null ? null : policies.getPolicyKey());
        prefs.clearGuiFeedbackCounters();
        if (this.policies != null) {
            getTaskAccount().runChainedSync(getSyncRequest());
        }
        
    }
    
    @Override
    protected void handleTaskFailed() {
        getEasAccount().resetPolicyState();
        super.handleTaskFailed();
        
    }
}
