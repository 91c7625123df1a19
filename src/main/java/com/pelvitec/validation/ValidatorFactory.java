/*
 * Builds one ConnectionValidator for each validation attempt, paired with a strategy chosen from
 * the mode string. Exactly "sms" selects SMS, and any other value, including null, selects HTTP. A
 * new strategy is created on each call. The validator gets a null MSISDN and the PropertyStore
 * whose root address feeds the token.
 */
package com.pelvitec.validation;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.AppContext;
import com.pelvitec.provisioning.PropertyStore;

class ValidatorFactory {
    private final AppContext context;
    private final ConnectionValidationState state;
    private final ValidationSettings settings;
    private final PropertyStore localAddress;

    public ValidatorFactory(AppContext context, ConnectionValidationState state,
            ValidationSettings settings, PropertyStore localAddress) {
        this.context = context;
        this.state = state;
        this.settings = settings;
        this.localAddress = localAddress;
    }

    public ConnectionValidator createValidator(String validationMode) {
        Z7Logger.finest("ConnectionValidatorFactory", "Requesting ConnectionValidator : " + validationMode);
        Z7Logger.finest("ConnectionValidatorFactory", "Local 7tp address:" + localAddress.getRoot());
        return new ConnectionValidator(context, state, createStrategy(validationMode), null, this.localAddress);
    }
    
    private ValidationStrategy createStrategy(String validationMode) {
    	return "sms".equals(validationMode) ? 
    		new SmsValidationStrategy(context, state, settings) :
    		new HttpMsisdnValidationStrategy(state, settings);
    }
}
