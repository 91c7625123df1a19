/*
 * Decides whether MSISDN validation is due and runs it through a validator chosen by protocol from
 * a ValidatorFactory, which is given this object. validationSent and validationCompleted record
 * the attempt or the success in ConnectionValidationConfiguration and then notify the registered
 * listeners. In "dual" mode the state starts with http, switches to sms once when http fails, and
 * returns to http afterwards. The blocking-usage flag decides whether the success data or the
 * attempt data feeds the startup, SIM-change and periodic checks.
 */
package com.pelvitec.client.connection.validator;

import com.pelvitec.Z7.service.settings.AccountInfo;
import com.pelvitec.provisioning.PropertyStore;
import com.pelvitec.validation.ValidationListener;
import com.pelvitec.validation.ValidatorFactory;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.SystemContext;

import java.util.ArrayList;
import java.util.List;

public class ConnectionValidationState {
	private static final String TAG = "ConnectionValidationState";
	
	public static final String VALIDATION_PROTOCOL_HTTP = "http";
	public static final String VALIDATION_PROTOCOL_SMS = "sms";
	public static final String VALIDATION_PROTOCOL_DUAL = "dual";

	/**
	 * Callbacks iterate over an array copy of this list, so a listener can add or remove listeners
	 * during notification without breaking the loop.
	 */
	private List<ValidationListener> listeners = new ArrayList<ValidationListener>();
	/**
	 * Taken when this object is created; the startup check compares the last validation time
	 * against it.
	 */
	private long startupTimestamp = System.currentTimeMillis();
	private final LegacyTaskExecutor m_taskExecutor;
	private final AccountInfo m_telephony;
	/**
	 * The protocol for the next validateConnection call. In dual mode it holds "http" or "sms",
	 * never "dual", so the factory always gets a concrete protocol.
	 */
	private String validationProtocol;
	private final ValidatorFactory validatorFactory;
	private final ConnectionValidationConfiguration configuration;

	public ConnectionValidationState(SystemContext context, LegacyTaskExecutor taskExecutor, ConnectionValidationConfiguration configuration,
			PropertyStore transportSettings, AccountInfo telephonyInformation) {
		m_taskExecutor = taskExecutor;
		m_telephony = telephonyInformation;
		this.validatorFactory = new ValidatorFactory(context, this, configuration, transportSettings);
		this.configuration = configuration;
		
		// Dual validation always starts with http; otherwise the configured protocol is used as
		// is.
		validationProtocol = isDualValidation() ? ConnectionValidationState.VALIDATION_PROTOCOL_HTTP : configuration.getValidationProtocol();
	}

	public void addConnectionValidationListener(ValidationListener listener) {
		listeners.add(listener);
	}

	public void removeValidationListener(ValidationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Does nothing but log when the configured protocol is empty.
	 */
	public void validateConnection() {
		if (!isValidationEnabled()) {
			Z7Logger.d(TAG, "No validation in use");
		} else {
			MsisdnConnectionValidator validator = this.validatorFactory.get(validationProtocol);
			validator.validateConnection();
		}
	}

	public void validationStarting() {
		Z7Logger.i(TAG, "validationStarting");
	}

	public void validationSent() {
		Z7Logger.i(TAG, "validationSent");
		saveValidationAttemptInfo();
		
		ValidationListener[] ls = this.listeners.toArray(new ValidationListener[0]);
		for (ValidationListener l : ls) {
			l.onValidationSent(isValidationBlocking());
		}
	}

	/**
	 * A null msisdn means the validation failed.
	 */
	public void validationCompleted(String msisdn) {
		Z7Logger.i(TAG, "validationCompleted: " + msisdn);
		
		boolean succeeded = msisdn != null;
		if (succeeded) {
			saveValidationInfo(msisdn);
		}
		
		if (isDualValidation()) {
			// The fallback happens only after an http failure. The return skips listener
			// notification, so listeners hear only the sms outcome; an sms failure is not retried.
			if (!succeeded && validationProtocol.equals(VALIDATION_PROTOCOL_HTTP)) {
				Z7Logger.i(TAG, "dual validation: http validation failed, trying sms");
				validationProtocol = VALIDATION_PROTOCOL_SMS;
				validateConnection();
				return;
			}
			// Reached after a success or after the sms step, so the next run starts with http
			// again.
			validationProtocol = ConnectionValidationState.VALIDATION_PROTOCOL_HTTP;
		}
		
		notifyConnectionListeners(msisdn);
	}

	private void notifyConnectionListeners(String msisdn) {
		boolean succeeded = msisdn != null;
		
		ValidationListener[] ls = this.listeners.toArray(new ValidationListener[0]);
		for (ValidationListener l : ls) {
			if (succeeded) {
				l.onValidate(msisdn);
			} else {
				l.onValidateFailed(isValidationBlocking());
			}
		}
	}

	/**
	 * Runs on every sent validation, whether or not it later succeeds.
	 */
	private void saveValidationAttemptInfo() {
		configuration.setPreviousValidationAttemptTimestamp();
		configuration.setImsiOfPreviousValidationAttempt(this.m_telephony.getSubscriberId());
	}

	private void saveValidationInfo(String msisdn) {
		boolean hasMsisdnChanged = configuration.saveMsisdn(msisdn);
		configuration.setPreviousValidationTimestamp();
		configuration.setImsiOfPreviousValidation(m_telephony.getSubscriberId());
		
		// The profile update is submitted only when the newly validated MSISDN differs from the
		// stored one.
		if (hasMsisdnChanged) {
			m_taskExecutor.submitUpdateProfile();
		}
	}

	/**
	 * Checks run in a fixed order and the first trigger that applies returns true; the order
	 * affects only which reason is logged.
	 */
	public boolean shouldValidate() {
		if (!isValidationEnabled()) {
			Z7Logger.i(TAG, "msisdn validation disabled");
			return false;
		}
		
		if (initialValidationRequired()) {
			Z7Logger.i(TAG, "initial validation required");
			return true;
		}
		
		if (startupValidationRequired()) {
			Z7Logger.i(TAG, "startup triggers validation");
			return true;
		}
	
		if (simChangeValidationRequired()) {
			Z7Logger.i(TAG, "sim change triggers validation");
			return true;
		}
		
		if (periodicMsisdnValidationRequired()) {
			Z7Logger.i(TAG, "periodic revalidation triggers validation");
			return true;
		}
		
		Z7Logger.i(TAG, "validation not required");
		return false;
	}

	public boolean isValidationEnabled() {
		String validationProtocol = configuration.getValidationProtocol();
		return validationProtocol != null && validationProtocol.length() > 0;
	}

	private boolean isDualValidation() {
		String validationProtocol = configuration.getValidationProtocol();
		return validationProtocol != null && validationProtocol.equals(VALIDATION_PROTOCOL_DUAL);
	}

	private boolean initialValidationRequired() {
		return !hasBeenValidatedPreviously();
	}

	/**
	 * True when the last recorded validation is older than this object, so a run in this session
	 * is needed. A never-validated -1 also counts, but the initial check catches that case first.
	 */
	private boolean startupValidationRequired() {
		if (!configuration.msisdnValidationAtStartup()) {
			return false;
		}
		
		long lastValidationTimestamp = getPreviousValidationTimestamp();
		if (lastValidationTimestamp < this.startupTimestamp) {
			return true;
		}
		return false;
	}
	
	private boolean simChangeValidationRequired() {
		if (!configuration.revalidateWhenSimChanged()) {
			return false;
		}
		
		String oldImsi = getImsiOfPreviousValidation();
		// With no stored IMSI there is nothing to compare against, so no SIM change is reported.
		if (oldImsi == null || oldImsi.length() <= 0) {
			return false;
		} else {
			String newImsi = m_telephony.getSubscriberId();
			return !oldImsi.equals(newImsi);
		}
	}
	
	/**
	 * For example, 24 hours gives 86400000 ms. A -1 timestamp makes timeSince larger than any
	 * positive period, so the check returns true.
	 */
	private boolean periodicMsisdnValidationRequired() {
		long validationPeriod = msisdnValidationPeriodMillis();
		if (validationPeriod > 0L) {
			long previousValidation = getPreviousValidationTimestamp();
			long timeSince = System.currentTimeMillis() - previousValidation;
			return timeSince > validationPeriod;
		}
		return false;
	}
	
	private boolean hasBeenValidatedPreviously() {
		return getPreviousValidationTimestamp() > 0;
	}

	/**
	 * With blocking on, only a successful validation counts; otherwise the last attempt counts, so
	 * merely sending a validation resets the triggers.
	 */
	private long getPreviousValidationTimestamp() {
		return configuration.validationBlocksUsage() ? configuration.getPreviousValidationTimestamp() :
			configuration.getPreviousValidationAttemptTimestamp();
	}

	/**
	 * Same choice as for the timestamp, applied to the saved IMSI.
	 */
	private String getImsiOfPreviousValidation() {
		return isValidationBlocking() ? configuration.getImsiOfPreviousValidation() :
			configuration.getImsiOfPreviousValidationAttempt();
	}

	public boolean isValidationBlocking() {
		return configuration.validationBlocksUsage();
	}

	public long msisdnValidationTimeoutMillis() {
		return configuration.msisdnValidationTimeoutMillis();
	}

	public long msisdnValidationPeriodMillis() {
		// The 60L makes the multiplication long, so large hour counts do not overflow int; for
		// example, 2 hours gives 7200000 ms.
		return configuration.msisdnValidationPeriodHours() * 60L * 60000;
	}
	
	public boolean isPeriodicRevalidationEnabled() {
		return isValidationEnabled() && msisdnValidationPeriodMillis() > 0L;
	}

	/**
	 * Returns the configured value, which can be "dual", not the current validationProtocol field.
	 */
	public String getValidationProtocol() {
		return configuration.getValidationProtocol();
	}
}
