package com.pelvitec.Z7.service.eas.policies;

import android.content.Intent;
import android.os.Bundle;

import com.pelvitec.mail.service.eas.EasAccount;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.eas.protocol.provision.ProvisionData;

/**
 * Class to make sure that the client keep respecting security policies.
 */
public interface SecurityPolicy {

    /**
     * Checks the accounts for policy compliance.
     * 
     * @return true if no security problems were found
     */
    boolean isEnabled();
    
    /**
     * Checks if the Security Policy is active on this device.
     *  
     * @return true if the Security Policy is active on the device.
     */
    boolean isActive();
    
    /**
     * Creates the intent to activate security policies on this device.
     * 
     * @param data
     * 
     * @return the intent to activate security policies on this device.
     */
    Intent createIntent(Bundle data);

    /**
     * Creates the intent to activate security policies on this device and user defined account.
     * 
     * @param data
     * 
     * @return the intent to activate security policies on this device and user defined account.
     */
    Intent createActivationIntent(Bundle data);
    
    /**
     * In DefaultPolicy this does nothing.
     */
    void applyTo(EasAccount target, ClientContext context);

    /**
     * DefaultPolicy returns true for every policy.
     */
    boolean isAllowed(ProvisionData policy, EasAccount account, ClientContext sess);
    
    void reset(); 

    /**
     * PolicyUtils calls this only when no account of the session is a legacy account.
     */
    void applyToAccount(ClientContext session);    
}
