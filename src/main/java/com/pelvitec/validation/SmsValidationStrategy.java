/*
 * Validates by texting the token to a configured number through AppContext.sendSms. The message is
 * the configured keyword, one space, then the token. The passed MSISDN is not used. The class
 * never calls handleValidationResult, so the result of an SMS validation is not reported from
 * here.
 */
package com.pelvitec.validation;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.AppContext;

public class SmsValidationStrategy
implements ValidationStrategy
{
	private final AppContext context;
	private final ConnectionValidationState state;
	private final ValidationSettings settings;
	
	public SmsValidationStrategy(AppContext context,
			ConnectionValidationState state, ValidationSettings settings) {
    	this.context = context;
    	this.state = state;
    	this.settings = settings;
	}
	
	@Override
	public void startValidation(String msisdnToValidate, String token) {
		StringBuilder text = new StringBuilder();
		text.append(settings.getValidationKeyword());
		text.append(" ");
		text.append(token);
		sendSms(settings.getValidationPhonenumber(), text.toString());
    }

    /**
     * Sends a message to the given phone number.
     */
    private boolean sendSms(String phonenumber, String text)
    {
        Z7Logger.info("SmsMsisdnValidationStrategy", "Sending SMS validation message to " + phonenumber);
        return context.sendSms(phonenumber, text);
    }
}
