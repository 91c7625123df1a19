package com.pelvitec.g.session.callback;

import com.pelvitec.activesync.AuthorizationException;
import com.pelvitec.eas.contacts.ContactGroup;

/**
 * Interface for callback upon completion of {@code sendSettings} requests.
 */
public interface SettingsCallback {
    /**
     * Implementations may report an authorization failure by throwing from this callback.
     */
    public void onSettings(ContactGroup contactGroup) throws AuthorizationException; 
}
