package com.pelvitec.Z7.api.account;

/**
 * A handle on an account provision; ProvisionTokenImpl implements it.
 */
public interface ProvisionToken {

    boolean isStarted();
}
