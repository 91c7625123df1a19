package com.pelvitec.Z7.service.eas.policies;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.eas.protocol.provision.ProvisionData;

/**
 * Security policy of Android 2.2 and later: the policy of all EAS accounts together is applied as
 * device administrator (password quality and length, failed attempts, lock time). It is enabled
 * once the user has made the application a device administrator.
 */
public class FroyoSecurityPolicy extends PolicyBase {
    private final Context context;
    private final DevicePolicyManager manager;
    private final ComponentName admin;

    FroyoSecurityPolicy(final Context context) {
        super();
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.admin = new ComponentName(this.context, PolicyAdminReceiver.class);
    }

    @Override
    public boolean isEnabled() {
        return manager != null && manager.isAdminActive(admin);
    }

    @Override
    public boolean isActive() {
        return isEnabled();
    }

    @Override
    public Intent createIntent(final Bundle data) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        if (data != null) {
            intent.putExtras(data);
        }
        return intent;
    }

    @Override
    public Intent createActivationIntent(final Bundle data) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
        if (data != null) {
            intent.putExtras(data);
        }
        return intent;
    }

    /**
     * Sets the combined policy of the session's accounts (and the target, when given) on the
     * device. Nothing is set while the application is not a device administrator.
     */
    @Override
    public void applyTo(final EasAccount target, final ClientContext context) {
        if (!isEnabled()) {
            return;
        }
        ProvisionData policy = getPolicy(target, context);
        int quality = policy.getMinAle() > 0 ? DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC
                : policy.isIrmEnabled() ? DevicePolicyManager.PASSWORD_QUALITY_SOMETHING
                : DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
        manager.setPasswordQuality(admin, quality);
        manager.setPasswordMinimumLength(admin, Math.max(policy.getMinAle(), policy.getMinWin()));
        manager.setMaximumFailedPasswordsForWipe(admin, policy.getMaxFailedAttempts());
        manager.setMaximumTimeToLock(admin, policy.getMaxExpirationTime() * 1000L);
    }

    /**
     * A policy that asks for no password is always allowed; otherwise the application must be
     * device administrator and the current device password must satisfy what is set.
     */
    @Override
    public boolean isAllowed(final ProvisionData policy, final EasAccount account, final ClientContext sess) {
        ProvisionData p = policy != null ? policy : getPolicy(account, sess);
        if (!p.isIrmEnabled() && p.getMinAle() <= 0 && p.getMinWin() <= 0) {
            return true;
        }
        return isEnabled() && manager.isActivePasswordSufficient();
    }

    @Override
    public void reset() {
        invalidate(0);
        if (isEnabled()) {
            manager.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            manager.setPasswordMinimumLength(admin, 0);
            manager.setMaximumFailedPasswordsForWipe(admin, 0);
            manager.setMaximumTimeToLock(admin, 0);
        }
    }

    @Override
    public void applyToAccount(final ClientContext context) {
        invalidate(0);
        applyTo(null, context);
    }
}
