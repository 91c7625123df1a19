/*
 * Sends the acknowledgement for provisioning policies to the Exchange server, then stores the
 * acknowledged provision data and its policy key. When there is no temporary provision data, it
 * skips the server call, submits a settings sync and completes the task at once. Otherwise it runs
 * an AcknowledgeProvisionTask, and handleSDTaskFinished persists the result read under key 10009.
 * On failure, the accepted-policies state is reset before the shared provisioning failure handling
 * runs.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.Z7.service.eas.EASAccountPreferences;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.mail.service.eas.EasSyncRequest;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.provision.ProvisionData;
import com.pelvitec.eas.task.AcknowledgeProvisionTask;
import com.pelvitec.util.Failure;
import com.pelvitec.token.Result;

import java.util.logging.Level;

public class Z7AcknowledgePoliciesTask extends Z7EasProvisioningTask {
    /**
     * Provision data that was downloaded but not yet acknowledged; null means nothing to
     * acknowledge and drives both execute and handleSDTaskFinished.
     */
    private ProvisionData mTempProvisionData;

    // Constructors ---------------------------------------------------------------------------
    public Z7AcknowledgePoliciesTask(EasSyncRequest info, EasEventHandler easEventHandler, ProvisionData tempProvisionData) {
        super(SDTask.Type.EAS_ACKNOWLEDGE_POLICIES, easEventHandler, info);
        // Resets the account's accepted-policies state as soon as the task is built, before any
        // acknowledgement is sent.
        getEasAccount().resetPoliciesAccepted();
        mTempProvisionData = tempProvisionData;
    }

    @Override
    public void execute() throws EasException {
        if (mTempProvisionData == null) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                // TAG here is the one inherited from Z7EasProvisioningTask, since this class
                // declares none of its own.
                Z7Logger.log(Level.FINE, TAG, "No policies applied. Nothing to acknowledge");
            }
            getEasEventHandler().submitSettingsSync(getRelayLoginNotificationInfo());
            getScheduler().doDone(this, Result.Z7_OK);
        } else {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG, "Executing acknowledge policies task");
            }
            // The server's reply is expected under result key 10009, which handleSDTaskFinished
            // reads.
            executeEasTask(new AcknowledgeProvisionTask(mTempProvisionData));
        }
    }

    @Override
    protected boolean handleTaskSpecificExceptions(EasException e) throws Failure {
        // No exception gets special handling here; returning false passes each one on.
        return false;
    }

    @Override
    protected void handleSDTaskFinished() {
        // Remote wipe runs only after the acknowledgement succeeded and only when the temporary
        // policy set requires it; the null checks keep the no-data path away from it.
        if ((mTempProvisionData != null) && (mTempProvisionData.getPolicySet() != null)
                && (mTempProvisionData.getPolicySet().isRequireRemoteWipe())) {
            // the remote wipe is executed immediately
            PolicyFactory.getSecurityPolicy(
                    getEasAccount().getServiceContext().getContext()).remoteWipe();
        }
        // acknowledged successfully; 10009 is the task result key
        ProvisionData provisionData = (ProvisionData)get(10009);
        EASAccountPreferences prefs = getEasAccount().getEasAccountPreferences();
        prefs.setAccountPolicies(provisionData);

        // The stored policy key follows the acknowledged data, so a null result clears the key.
        getSyncService().getConnectionInfo().setPolicyKey(provisionData == null ? null : provisionData.getPolicyKey());
        // Clears the GUI feedback counters that Z7DownloadPoliciesTask checks, so its prompts can
        // be shown again on a later download.
        prefs.clearEasPoliciesGuiFeedbackCounters();
        if (mTempProvisionData != null) {
            //we need to send settings sync only if some changes were made
            getEasEventHandler().submitSettingsSync(getRelayLoginNotificationInfo());
        }
    }

    @Override
    protected void handleSDTaskFailed() {
        // Resets acceptance first, so a failed acknowledgement leaves no accepted state behind
        // before the base failure handling runs.
        getEasAccount().resetPoliciesAccepted();
        super.handleSDTaskFailed();
    }
}
