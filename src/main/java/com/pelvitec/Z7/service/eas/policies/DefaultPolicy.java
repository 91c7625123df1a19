package com.pelvitec.Z7.service.eas.policies;

import android.content.Intent;
import android.os.Bundle;

import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.eas.protocol.provision.ProvisionData;

/**
 * Empty implementation for Security Policy. This is used on version of Android
 * that do not implement this functionality.
 */
public class DefaultPolicy extends PolicyBase {

    /**
     * Creates an instance of the DefaultPolicy class.
     */
    DefaultPolicy() {
        super();
    }

    @Override
    public void applyTo(final EasAccount target, final ClientContext account) {
    }

    @Override
    public Intent createActivationIntent(final Bundle data) {
        // Callers must handle a null intent on this platform.
        return null;
    }

    @Override
    public Intent createIntent(final Bundle data) {
        return null;
    }

    @Override
    public boolean isActive() {
        // Reports the policy as never active, while isEnabled reports compliance.
        return false;
    }

    @Override
    public void applyToAccount(final ClientContext context) {
    }

    @Override
    public boolean isEnabled() {
        // Always compliant, so nothing is flagged on platforms without policy support.
        return true;
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isAllowed(final ProvisionData policy, final EasAccount target, final ClientContext s) {
        // Every policy is allowed here.
        return true;
    }
}
