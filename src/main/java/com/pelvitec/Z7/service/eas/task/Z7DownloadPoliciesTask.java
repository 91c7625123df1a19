/*
 * Downloads Exchange provisioning policies, stores them and decides whether they can go on to
 * acknowledgement, need user action, or must stop provisioning. execute completes at once when the
 * server lacks provisioning, reuses the stored policies after a GUI prompt, or runs a
 * CanProvisionTask whose result lands under key 10009. When the task finishes,
 * setPoliciesFromResult stores the data and policy key, then checks device admin, remote wipe and
 * policy activity. A pass schedules the acknowledge task. A prompt that was already shown once
 * makes the task fail, with a Failure under 10009 and an EasException that handleSDTaskFailed
 * reads.
 */
package com.pelvitec.Z7.service.eas.task;

import android.content.Intent;

import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.mail.service.eas.EasSyncRequest;
import com.pelvitec.Z7.service.eas.policies.SecurityPolicy;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.persistence.AccountFactory;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.eas.EasAuthorizationException;
import com.pelvitec.eas.EasException;
import com.pelvitec.activesync.model.provision.PolicySet;
import com.pelvitec.eas.protocol.provision.ProvisionData;
import com.pelvitec.eas.task.CanProvisionTask;
import com.pelvitec.util.Failure;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.token.Result;

import java.util.logging.Level;

public class Z7DownloadPoliciesTask extends Z7EasProvisioningTask {
    private static final String TAG = "Z7DownloadPoliciesTask";

    /**
     * True when the policies are already stored in preferences and only need to be applied again
     * after user feedback; execute then skips the server request.
     */
    private boolean mPoliciesAlreadyDownloaded;

    // Constructors ---------------------------------------------------------------------------
    //
    // The task can be used in two cases:
    //  (1) during provision process in order to negotiate and download policies
    //  (2) to apply policies on the server second time after a manual GUI feedback
    //
    public Z7DownloadPoliciesTask(EasSyncRequest info, EasEventHandler easEventHandler) {
        this(info, easEventHandler, false);
    }

    public Z7DownloadPoliciesTask(EasSyncRequest info, EasEventHandler easEventHandler, boolean policiesAlreadyDownloaded) {
        super(SDTask.Type.EAS_DOWNLOAD_POLICIES, easEventHandler, info);
        // Marks a policy download as pending on the account as soon as the task is built.
        getEasAccount().setPoliciesDownloadPending();
        mPoliciesAlreadyDownloaded = policiesAlreadyDownloaded;
    }

    @Override
    public void execute() throws EasException {
        // Servers without provisioning get no download and the task completes with Z7_OK.
        // handleSDTaskFinished checks the same flag, so setPoliciesFromResult is skipped for these
        // servers.
        if (!getSyncService().getConnectionInfo().isProvisionSupported()) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG, "Provisioning is not supported by the Exchange server.");
            }
            getScheduler().doDone(this, Result.Z7_OK);
        }
        else if (mPoliciesAlreadyDownloaded) {
            // The stored policies are put under the result key, so setPoliciesFromResult handles
            // them like a fresh download without a server round trip.
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG, "trying to apply downloaded policies after GUI feedback");
            }
            // 10009 is the task result key
            put(10009, getEasAccount().getEasAccountPreferences().getAccountPolicies());
            getScheduler().doDone(this, Result.Z7_OK);
        }
        else {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG, "downloading policies from Exchange server");
            }
            // A fresh download resets the feedback counters, so each prompt (purpose 1 device
            // admin, purpose 2 applying policies) can be shown once more.
            getEasAccount().getEasAccountPreferences().clearEasPoliciesGuiFeedbackCounters();
            executeEasTask(new CanProvisionTask());
        }
    }

    @Override
    protected boolean handleTaskSpecificExceptions(EasException ex) throws Failure {
        // An authorization failure is turned into a Z7_ERR_LOGIN_FAILED_CE Failure and thrown; any
        // other exception returns false.
        if (ex instanceof EasAuthorizationException) {
            Failure error =  getZ7Error(ErrorCode.Z7_ERR_LOGIN_FAILED_CE, ex);
            throw error;
        }
        return false;
    }

    @Override
    protected void handleSDTaskFinished() {
        // Provisioning support is checked again at finish time; without it the result under 10009
        // is never read and acknowledgement is scheduled directly.
        if (getSyncService().getConnectionInfo().isProvisionSupported()) {
            setPoliciesFromResult();
        }
        else {
            // if provisioning is not supported by the service then just acknowledge the policies
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG, "Provisioning skipped because it is not supported by the Exchange server");
            }
            getEasEventHandler().scheduleAcknowledgePolicies(getRelayLoginNotificationInfo());
        }
    }

    @Override
    protected void handleSDTaskFailed() {
        // Resets acceptance before the shared provisioning failure handling, which also runs when
        // setPoliciesFromResult aborts.
        getEasAccount().resetPoliciesAccepted();
        super.handleSDTaskFailed();
    }

    /**
     * Retrieves policies from SDTask result after Z7DownloadPoliciesTask task has been finished and verifies, if policies should be
     * applied or acknowledged
     */
    protected void setPoliciesFromResult() {
        // The result may be null. On abort the same key 10009 is overwritten with a Failure, which
        // the failure handling reads.
        final ProvisionData provisionData = (ProvisionData)get(10009);
        final EASAccount easAccount = getEasAccount();
        final SecurityPolicy secPolicy =
                PolicyFactory.getSecurityPolicy(easAccount.getServiceContext().getContext());

        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, "Security policy: " +
                    (secPolicy == null? "NULL" : secPolicy.getClass().getName()));
        }

        //store policies before they are applied
        easAccount.getEasAccountPreferences().setAccountPolicies(provisionData);

        getSyncService().getConnectionInfo().setPolicyKey(
                provisionData == null ? null : provisionData.getPolicyKey());

        // Device admin rights are checked first; without them no policy checks run, even when
        // provisionData is null.
        if (!secPolicy.isActiveAdmin()) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG, "Admin rights not active. Need the customer confirmation");
            }

            // feedback purpose 1: device admin activation
            final int counter = easAccount.getEasAccountPreferences().getEasPoliciesGuiFeedbackCounter(
                    (byte) 1);
            // The user is asked only once per download. With counter 0, the counter is raised to 1
            // and the dialog is requested; on the next pass the counter reads 1 and provisioning
            // aborts.
            if(counter > 0) {
                //We have already asked user about device admin rights so no more questions!
                //Abort the provisioning with a login error
                final Failure z7Error = new Failure(ErrorCode.Z7_ERR_PROVIDE_TEMP_PASSWORD,
                        Result.Z7_E_FAIL, "Device admin activation required to sign in to this account", null);
                // The Failure replaces the provision data under 10009; the preferences keep the
                // data stored above.
                put(10009, z7Error);
                // handleSDTaskFailed reads this exception and the Failure stored under 10009 to
                // decide what to report.
                mEasException = new EasException(EasException.CODE_POLICIES_NOT_ACCEPTED, "Device admin activation required to sign in to this account");
                handleSDTaskFailed();
            } else {
                easAccount.getEasAccountPreferences().increaseEasPoliciesGuiFeedbackCounter(
                        (byte) 1);

                //Preserve the temp account
                if (getRelayLoginNotificationInfo() != null) {
                    // Only a relay login has login info to preserve; without it this step is
                    // skipped.
                    AccountFactory.preserveTempAccount(easAccount, getRelayLoginNotificationInfo());
                }

                //Send the callback to GUI to display the dialog of activation administrator rights
                final CallbackHandler callbackHandler = getAccount().getServiceContext().getCallbackHandler();
                callbackHandler.dispatchCallback(callbackHandler.obtain(CallbackType.SystemCallbackType.Z7_CALLBACK_SET_DEVICE_ADMIN.getEventId(),
                        getAccount().getAccountId()), getAccount().getClientId());
                // No next task is scheduled on this path, so the wake lock is released here.
                getEasAccount().getConnectionManager().getWakeLock().release();
            }
        } else if (provisionData == null) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG, "Provision data to apply: NULL");
            }
            // A device admin with no provision data has nothing to apply, so the flow goes
            // straight to acknowledgement.
            getEasEventHandler().scheduleAcknowledgePolicies(getRelayLoginNotificationInfo());
        } else {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG, "Provision data to apply: policyKey="+provisionData.getPolicyKey());
            }
            final PolicySet policySet = provisionData.getPolicySet();
            if (policySet == null) {
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, TAG, "Provision data to apply: policySet=NULL");
                }
                getEasEventHandler().scheduleAcknowledgePolicies(getRelayLoginNotificationInfo());
            } else {
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, TAG, "Provision data to apply: policySet=" + policySet.toString());
                }

                // A remote-wipe requirement is accepted only when the security policy can wipe;
                // otherwise provisioning aborts with an authentication-blocked error.
                if (policySet.isRequireRemoteWipe()) {
                    if (secPolicy.supportsRemoteWipe()) {
                        // the remote wipe is executed once the policies are acknowledged
                        getEasEventHandler().scheduleAcknowledgePolicies(getRelayLoginNotificationInfo());
                    } else {
                        //Abort the provisioning with a login error
                        final Failure z7Error = new Failure(ErrorCode.Z7_ERR_API_SOAP_AUTHENTICATION_BLOCKED,
                                Result.Z7_E_FAIL, "Exchange server requires remote wipe, but this is not supported", null);
                        put(10009, z7Error);
                        // Key 21934 stores the account email wrapped in single quotes next to the
                        // Failure.
                        put(21934,
                                "'" + easAccount.m_email + "'");
                        mEasException = new EasException(EasException.CODE_POLICIES_NOT_ACCEPTED, "Exchange server requires remote wipe, but this is not supported");
                        handleSDTaskFailed();
                    }
                } else {
                    // The policies count as supported if the received set is active, or if the
                    // check with a null set passes.
                    final boolean supportedPolicy = secPolicy.isActive(policySet, easAccount, easAccount.getServiceContext())
                            || secPolicy.isActive(null, easAccount, easAccount.getServiceContext());

                    // setActivePolicies runs in either outcome, between the two isActive checks.
                    secPolicy.setActivePolicies(easAccount, easAccount.getServiceContext());

                    // isActive(null, ...) is evaluated again after setActivePolicies, so a state
                    // that call changed can still allow acknowledgement.
                    if (supportedPolicy || secPolicy.isActive(null, easAccount, easAccount.getServiceContext())) {
                        getEasEventHandler().scheduleAcknowledgePolicies(getRelayLoginNotificationInfo());
                    }
                    else {
                        //Preserve the temp account
                        if (getRelayLoginNotificationInfo() != null) {
                            AccountFactory.preserveTempAccount(easAccount, getRelayLoginNotificationInfo());
                        }

                        // feedback purpose 2: applying the policies
                        final int counter = easAccount.getEasAccountPreferences().getEasPoliciesGuiFeedbackCounter(
                                (byte) 2);
                        // Same one-prompt rule as for device admin, using purpose 2: counter 0
                        // raises it and prompts, while a count above 0 aborts.
                        if(counter > 0) {
                            //We have already asked user about the device password so no more questions!
                            final Failure z7Error =  new Failure(ErrorCode.Z7_ERR_PROVIDE_TEMP_PASSWORD,
                                    Result.Z7_E_FAIL, "Device password required to sign in to this account", null);
                            put(10009, z7Error);
                            mEasException = new EasException(EasException.CODE_POLICIES_NOT_ACCEPTED, "Device password required to sign in to this account");
                            handleSDTaskFailed();
                        } else {
                            easAccount.getEasAccountPreferences().increaseEasPoliciesGuiFeedbackCounter(
                                    (byte) 2);
                            // Status 1 gets the enter-device-password callback; any other status
                            // gets a policies-changed broadcast carrying the account id.
                            if (easAccount.m_accountStatus == 1) {
                                final CallbackHandler callbackHandler = getAccount().getServiceContext().getCallbackHandler();
                                callbackHandler.dispatchCallback(callbackHandler.obtain(CallbackType.SystemCallbackType.Z7_CALLBACK_ENTER_DEVICE_PASSWORD.getEventId(),
                                        getAccount().getAccountId()), getAccount().getClientId());
                            } else {
                                // Broadcast that the policies have changed
                                final Intent intent = new Intent("com.valrevio.Z7.POLICIES_CHANGED");
                                intent.putExtra("account_id", getAccount().m_id);
                                easAccount.getServiceContext().getEventBroadcaster().broadcastEvent(intent,
                                        easAccount.getClientId());
                            }
                            // The flow now waits on the user with nothing scheduled, so the wake
                            // lock is released.
                            getEasAccount().getConnectionManager().getWakeLock().release();
                        }
                    }
                }
            }
        }
    }
}
