/*
 * Shared base for provisioning tasks that carry relay login information. It routes failures to the
 * login listener, to provisioning error reporting, or to the general task failure path.
 * handleSDTaskFailed consumes mEasException and the Failure under result key 10009, both set by
 * subclasses before they call it. It picks the outcome in a fixed order: certificate errors, then
 * mail or ISP errors, then HTTP unauthorized, then generic provisioning failure. Provisioning
 * requests are redirected to scheduling a policy download with the same login info.
 */
package com.pelvitec.Z7.service.eas.task;

import android.util.Log;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.mail.service.eas.EasSyncRequest;
import com.pelvitec.Z7.service.provisioning.ProvisioningFailureNotifier;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.EasException;
import com.pelvitec.util.Failure;
import com.pelvitec.util.ErrorCode;

import java.util.logging.Level;

public abstract class Z7EasProvisioningTask extends Z7EasTask {
    public static final String TAG = "Z7EasProvisioningTask";

    /**
     * Login request info; null means the task is not part of a relay login, which sends every
     * failure to the base handling.
     */
    private EasSyncRequest mRelayLoginNotificationInfo;

    public Z7EasProvisioningTask(SDTask.Type taskType, EasEventHandler easEventHandler, EasSyncRequest relayLoginNotificationInfo) {
        super(taskType, easEventHandler);
        setRelayLoginNotificationInfo(relayLoginNotificationInfo);
    }

    public EasSyncRequest getRelayLoginNotificationInfo() {
        return mRelayLoginNotificationInfo;
    }

    public void setRelayLoginNotificationInfo(EasSyncRequest info) {
        mRelayLoginNotificationInfo = info;
    }

    // Finalizes the relay login process on the account
    protected void finishRelayLogin() {
        if (mRelayLoginNotificationInfo != null) {
            getEasAccount().finalizeEasLoginProcess(mRelayLoginNotificationInfo);
            // Only a first registration reports the login process as finished with success.
            if (mRelayLoginNotificationInfo.isFirstRegistration()) {
                getEasAccount().notifyLoginProcessFinished(true);
            }
        }
    }

    @Override
    protected void scheduleProvisioning() {
        // Passes on this task's login info so the download task continues the same login.
        getEasEventHandler().scheduleDownloadPolicies(getRelayLoginNotificationInfo());
    }

    @Override
    protected void handleSDTaskFailed() {

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, TAG, "handleSDTaskFailed()");
        }

        final EASAccount account = getEasAccount();

        // account status 4: the account requires relogin
        if ((mRelayLoginNotificationInfo != null)
            && (mRelayLoginNotificationInfo.isFirstRegistration() || account.m_accountStatus == 4)) {

            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG, "The account is not provisioned or requires relogin");
            }
            // The exception is read and then cleared, so a later call to this method does not act
            // on it again.
            EasException ex = mEasException;
            mEasException = null;

            // 10009 is the task result key
            Failure err = (Failure)get(10009);

            // Starts true and becomes false only when the listener was told directly.
            boolean wasProvisioningErrorNotified = true;

            if (mRelayLoginNotificationInfo.getRelayLoginListener() != null) {
                // Codes 28 and 29 take the untrusted-certificate path; this branch is checked
                // before the stored Failure.
                if ((ex != null) && ((ex.getCode() == EasException.CODE_CERTIFICATE_EXCEPTION) || ((ex.getCode() == EasException.CODE_CERTIFICATE_NOT_TRUSTED_EXCEPTION)))) {
                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, TAG, "Certificate not trusted");
                    }
                    // Certificate errors report 6 to the listener and mail or ISP errors report 4,
                    // both with false.
                    mRelayLoginNotificationInfo.getRelayLoginListener().proceed(6, false);
                    wasProvisioningErrorNotified = false;
                } else if (err != null && (err.getErrorCode().equals(ErrorCode.Z7_ERR_MAIL_OTHER_ERROR) || err.getErrorCode().equals(ErrorCode.Z7_ERR_NO_ISP_MATCH))) {
                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, TAG, "most probably URL is incorrect");
                    }
                    mRelayLoginNotificationInfo.getRelayLoginListener().proceed(4, false);
                    wasProvisioningErrorNotified = false;

                }
            }

            if (!wasProvisioningErrorNotified) {
                // Accounts in status 4 are kept; any other account that failed this way is logged
                // out.
                if (account.m_accountStatus != 4) {
                    Log.d(TAG, "Account is not provisioned. error notification has already been sent to GUI through ResponseListener. Removing account");
                    account.logout();
                }
            } else {
                // HTTP unauthorized replaces err with a login-failed Failure, whatever was stored
                // under 10009.
                if (ex != null && (ex.getCode() == EasException.CODE_HTTP_UNAUTHORIZED)) {
                    if (Z7Logger.isLoggable(Level.FINE)) {
                        Z7Logger.log(Level.FINE, TAG, "The password is incorrect. sending a set of callbacks to GUI");
                    }
                    err = getZ7Error(ErrorCode.Z7_ERR_LOGIN_FAILED, null);
                    ProvisioningFailureNotifier.notifyOnProvisionError(account, err);
                    account.notifyEasLoginProcessFinished(false);
                } else if (account.m_accountStatus != 4) {
                    if (Z7Logger.isLoggable(Level.FINE)) {
                        Z7Logger.log(Level.FINE, TAG, "The provisioning failed due to an unknown reason. Removing account");
                    }
                    // Any other error on an account not in status 4 passes the stored Failure,
                    // which may be null, to handleProvisioningFailed.
                    account.handleProvisioningFailed(err);
                }
            }
            // The wake lock is released on every relay-login failure path, whichever branch ran.
            getEasAccount().getConnectionManager().getWakeLock().release();
        } else {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG, "account requires relogin. Do not need any provisioning activities");
            }
            // With no login info, or with a non-first registration whose account is not in status
            // 4, the base failure handling runs.
            super.handleSDTaskFailed();
        }
    }
}
