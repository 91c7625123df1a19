/*
 * Callbacks from ConnectionValidationState for a send, a success and a failure.
 */
package com.pelvitec.validation;

public interface ValidationListener {
    public void onValidated(String msisdn);
    public void onValidationSent(boolean blocksUsage);
    public void onValidationFailed(boolean blocksUsage);

}
