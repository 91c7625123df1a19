/*
 * Transport that delivers a validation token; ValidatorFactory chooses between HTTP and SMS.
 */
package com.pelvitec.validation;

public interface ValidationStrategy {
	void startValidation(String msisdn, String token);
}
