/*
 * Raised when a status calls for device provisioning. It only changes the label in the parent's
 * toString.
 */
package com.pelvitec.activesync;

/**
 * Eas Provision Exception
 */
public class ProvisionException extends ActiveSyncException {

    public ProvisionException(int code, String msg) {
        super(code, msg);
    }

    @Override
    public String getTypeName() {
        return "EasProvisionException";
    }
}
