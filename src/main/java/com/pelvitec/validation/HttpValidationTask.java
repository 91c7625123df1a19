/*
 * Runnable that carries an MSISDN and a token onto the strategy's request thread and runs
 * validateMsisdn with them there.
 */
package com.pelvitec.validation;

class HttpValidationTask implements Runnable {
	final HttpMsisdnValidationStrategy strategy;
	final String msisdn;
	final String token;
	
	HttpValidationTask(HttpMsisdnValidationStrategy strategy, String msisdn, String token) {
		this.strategy = strategy;
		this.msisdn = msisdn;
		this.token = token;
	}

	@Override
	public void run() { strategy.validateMsisdn(msisdn, token); }  
}
