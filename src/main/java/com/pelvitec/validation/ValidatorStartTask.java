/*
 * Runs on the context's handler. It builds the token from the property store's root address,
 * passes it to the strategy, then reports the send to the state.
 */
package com.pelvitec.validation;

import com.pelvitec.Z7.shared.Z7Logger;

class ValidatorStartTask implements Runnable {
	final ConnectionValidator validator;
	
	ValidatorStartTask(ConnectionValidator validator) {
		this.validator = validator;
	}
	
	@Override
	public void run() {
		Z7Logger.info("MSISDNConnectionValidator", "MSISDN validation required");
		String token = ConnectionValidator.buildToken(
			validator.tokenSource.getRoot()
		);
		validator.strategy.startValidation(
			validator.msisdn, token
		);
		validator.state.onValidationSent();
	}	
}
