/*
 * Wraps a shared Configuration store with typed keys for MSISDN connection validation: the
 * settings that control it (protocol, URL, SMS number, keyword, proxy, timeout, and the startup,
 * SIM-change and periodic triggers) and the state it persists (last MSISDN, timestamps and IMSIs
 * of the last success and the last attempt). Each getter passes its own default to the store,
 * usually "", -1, 0 or false. The timeout is stored in minutes but read and written in
 * milliseconds. The protocol and URL getters write "" back when the store returns null.
 * ConnectionValidationState reads and writes all of this state through this class.
 */
package com.pelvitec.client.connection.validator;

import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.ConfigurationKey;
import com.pelvitec.Z7.common.settings.StringConfigurationKey;
import com.pelvitec.Z7.common.settings.BooleanConfigurationKey;
import com.pelvitec.Z7.common.settings.IntegerConfigurationKey;
import com.pelvitec.Z7.common.settings.LongConfigurationKey;

public class ConnectionValidationConfiguration {

	private static final String KEY_MSISDN = "msisdn";
	private static final String KEY_MSISDN_REVALIDATION_AT_STARTUP = "revalidation_at_startup";
	private static final String KEY_MSISDN_REVALIDATION_SIM_CHANGE = "revalidation_sim";
	/**
	 * The only public key name; the others stay private to this class.
	 */
	public static final String KEY_MSISDN_VALIDATED_TIMESTAMP = "msisdn_validated_at_timestamp";
	private static final String KEY_MSISDN_VALIDATION_SENT_TIMESTAMP = "msisdn_validation_sent_at_timestamp";
	private static final String KEY_MSISDN_VALIDATION_WAIT_TIME_MINUTES = "validation_wait_time_minutes";
	private static final String KEY_MSISDN_VALIDATION_PERIODIC_HOURS = "validation_periodic_hours";
	private static final String KEY_MSISDN_VALIDATION_PROTOCOL = "validation_protocol";
	private static final String KEY_MSISDN_VALIDATION_URL = "validation_url";
	private static final String KEY_MSISDN_IMSI = "imsi";
	private static final String KEY_MSISDN_IMSI_OF_PREVIOUS_VALIDATION_ATTEMPT = "imsi_previous_validation_attempt";
	private static final String KEY_MSISDN_VALIDATION_BLOCKS_USAGE = "validation_blocks_usage";
	private static final String KEY_MSISDN_VALIDATION_PHONENUMBER = "validation_phonenumber";
	private static final String KEY_VALIDATION_KEYWORD = "validation_keyword";
	private static final String KEY_MSISDN_VALIDATION_USE_PROXY = "validation_use_proxy";
	private static final String KEY_MSISDN_VALIDATION_PROXY = "validation_proxy";
	private static final String KEY_MSISDN_VALIDATION_PROXY_PORT = "validation_proxy_port";

	private static final ConfigurationKey<String> MSISDN = new StringConfigurationKey(KEY_MSISDN);
	private static final ConfigurationKey<Long> MSISDN_VALIDATED_TIMESTAMP = 
			new LongConfigurationKey(KEY_MSISDN_VALIDATED_TIMESTAMP);
	private static final ConfigurationKey<String> IMSI = new StringConfigurationKey(KEY_MSISDN_IMSI); 
	/**
	 * Holds the IMSI saved when a validation was last sent, while IMSI holds the one saved when a
	 * validation last succeeded.
	 */
	private static final ConfigurationKey<String> IMSI_OF_CHRISTMAS_PAST = new StringConfigurationKey(
			KEY_MSISDN_IMSI_OF_PREVIOUS_VALIDATION_ATTEMPT);
	private static final ConfigurationKey<Long> MSISDN_VALIDATION_SENT_TIMESTAMP = 
			new LongConfigurationKey(KEY_MSISDN_VALIDATION_SENT_TIMESTAMP);
	/**
	 * The stored unit is minutes, even though the public accessors work in milliseconds.
	 */
	private static final ConfigurationKey<Long> MSISDN_VALIDATION_TIMEOUT = 
			new LongConfigurationKey(KEY_MSISDN_VALIDATION_WAIT_TIME_MINUTES);
	private static final ConfigurationKey<Integer> MSISDN_VALIDATION_PERIODIC_HOURS = 
			new IntegerConfigurationKey(KEY_MSISDN_VALIDATION_PERIODIC_HOURS);
	private static final ConfigurationKey<String> PROTOCOL = 
			new StringConfigurationKey(KEY_MSISDN_VALIDATION_PROTOCOL);
	private static final ConfigurationKey<String> URL = 
			new StringConfigurationKey(KEY_MSISDN_VALIDATION_URL);
	private static final ConfigurationKey<Boolean> VALIDATION_AT_STARTUP = 
			new BooleanConfigurationKey(KEY_MSISDN_REVALIDATION_AT_STARTUP);
	private static final ConfigurationKey<Boolean> VALIDATION_AT_SIM_CHANGE = 
			new BooleanConfigurationKey(KEY_MSISDN_REVALIDATION_SIM_CHANGE);
	private static final ConfigurationKey<Boolean> VALIDATION_BLOCKS_USAGE = 
			new BooleanConfigurationKey(KEY_MSISDN_VALIDATION_BLOCKS_USAGE);
	private static final ConfigurationKey<String> MSISDN_SMS_VALIDATION_PHONENUMBER = 
			new StringConfigurationKey(KEY_MSISDN_VALIDATION_PHONENUMBER);
	private static final ConfigurationKey<String> VALIDATION_KEYWORD = 
			new StringConfigurationKey(KEY_VALIDATION_KEYWORD);
	private static final ConfigurationKey<Boolean> VALIDATION_USE_PROXY = 
			new BooleanConfigurationKey(KEY_MSISDN_VALIDATION_USE_PROXY);
	private static final ConfigurationKey<String> VALIDATION_PROXY = 
			new StringConfigurationKey(KEY_MSISDN_VALIDATION_PROXY);
	private static final ConfigurationKey<Integer> VALIDATION_PROXY_PORT = 
			new IntegerConfigurationKey(KEY_MSISDN_VALIDATION_PROXY_PORT);

	private Configuration configuration;

	public ConnectionValidationConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	/**
	 * msisdn must be non-null, since equals is called on it. The method writes only when the value
	 * differs from the stored one, and the caller uses the returned flag to decide whether to
	 * submit a profile update.
	 */
	boolean saveMsisdn(String msisdn) {
		boolean changed;
		if (msisdn.equals(configuration.getValue(MSISDN, null))) {
			changed = false;
		} else {
			configuration.setValue(MSISDN, msisdn);
			changed = true;
		}
		return changed;
	}

	public String getMsisdn() {
		return configuration.getValue(MSISDN, "");
	}

	/**
	 * -1 marks an unset timeout and is passed through as is; any other value is minutes, for
	 * example 5 becomes 300000 ms.
	 */
	public long msisdnValidationTimeoutMillis() {
		long timeout = configuration.getValue(MSISDN_VALIDATION_TIMEOUT, -1L).longValue();
		return timeout == -1L ? timeout : timeout * 60000;
	}

	/**
	 * Integer division truncates to whole minutes, so 90000 ms is stored as 1 and reads back as
	 * 60000; -1 is kept as the unset marker.
	 */
	public boolean setMsisdnValidationTimeoutMillis(long timeout) {
		return configuration.setValue(MSISDN_VALIDATION_TIMEOUT, timeout == -1L ? timeout : timeout / 60000);
	}

	boolean msisdnValidationAtStartup() {
		return configuration.getValue(VALIDATION_AT_STARTUP, Boolean.FALSE).booleanValue();
	}

	public boolean setValidationAtStartup(boolean startupValidationIsOn) {
		return configuration.setValue(VALIDATION_AT_STARTUP, Boolean.valueOf(startupValidationIsOn));
	}

	boolean revalidateWhenSimChanged() {
		return configuration.getValue(VALIDATION_AT_SIM_CHANGE, Boolean.FALSE).booleanValue();
	}

	public boolean setRevalidateWhenSimChanged(boolean validate) {
		return configuration.setValue(VALIDATION_AT_SIM_CHANGE, Boolean.valueOf(validate));
	}

	/**
	 * The primitive false is autoboxed to match the Boolean key type.
	 */
	public boolean validationBlocksUsage() {
		return configuration.getValue(VALIDATION_BLOCKS_USAGE, false);
	}

	public boolean setValidationBlocksUsage(boolean blocks) {
		return configuration.setValue(VALIDATION_BLOCKS_USAGE, Boolean.valueOf(blocks));
	}

	public String getValidationKeyword() {
		return configuration.getValue(VALIDATION_KEYWORD, "");
	}

	/**
	 * An empty protocol means validation is disabled. Writing "" back when the store returns null
	 * gives later reads a stored value.
	 */
	String getValidationProtocol() {
		String validationProtocol = configuration.getValue(PROTOCOL, null);
		if (validationProtocol == null) {
			validationProtocol = "";
			configuration.setValue(PROTOCOL, "");
		}
		return validationProtocol;
	}

	public boolean setValidationProtocol(String protocol) {
		return configuration.setValue(PROTOCOL, protocol);
	}

	/**
	 * Same fill-in as the protocol getter: an absent URL is stored as "" and returned.
	 */
	String getValidationUrl() {
		String validationUrl = configuration.getValue(URL, null);
		if (validationUrl == null) {
			validationUrl = "";
			configuration.setValue(URL, "");
		}
		return validationUrl;
	}

	public boolean setValidationUrl(String url) {
		return configuration.setValue(URL, url);
	}

	/**
	 * -1 when no success has been recorded; the state class treats only values above 0 as a
	 * previous validation.
	 */
	long getPreviousValidationTimestamp() {
		return configuration.getValue(MSISDN_VALIDATED_TIMESTAMP, -1L).longValue();
	}

	/**
	 * Takes no argument and stamps the current wall-clock time.
	 */
	void setPreviousValidationTimestamp() {
		configuration.setValue(MSISDN_VALIDATED_TIMESTAMP, System.currentTimeMillis());
	}

	/**
	 * -1 until validationSent has recorded an attempt.
	 */
	long getPreviousValidationAttemptTimestamp() {
		return configuration.getValue(MSISDN_VALIDATION_SENT_TIMESTAMP, -1L).longValue();
	}

	void setPreviousValidationAttemptTimestamp() {
		configuration.setValue(MSISDN_VALIDATION_SENT_TIMESTAMP, System.currentTimeMillis());
	}

	String getImsiOfPreviousValidation() {
		return configuration.getValue(IMSI, "");
	}

	boolean setImsiOfPreviousValidation(String imsi) {
		return configuration.setValue(IMSI, imsi);
	}

	String getImsiOfPreviousValidationAttempt() {
		return configuration.getValue(IMSI_OF_CHRISTMAS_PAST, "");
	}

	boolean setImsiOfPreviousValidationAttempt(String imsi) {
		return configuration.setValue(IMSI_OF_CHRISTMAS_PAST, imsi);
	}

	/**
	 * The default of 0 turns periodic revalidation off, because the caller checks for a period
	 * greater than 0.
	 */
	int msisdnValidationPeriodHours() {
		return configuration.getValue(MSISDN_VALIDATION_PERIODIC_HOURS, 0).intValue();
	}

	public boolean setMsisdnValidationPeriodicHours(int hours) {
		return configuration.setValue(MSISDN_VALIDATION_PERIODIC_HOURS, Integer.valueOf(hours));
	}

	/**
	 * Unlike the other string getters, this one defaults to null, so callers must handle an absent
	 * number.
	 */
	String msisdnSmsValidationPhonenumber() {
		return configuration.getValue(MSISDN_SMS_VALIDATION_PHONENUMBER, null);
	}

	public boolean setMsisdnSmsValidationPhonenumber(String number) {
		return configuration.setValue(MSISDN_SMS_VALIDATION_PHONENUMBER, number);
	}

	public boolean useProxy() {
		return configuration.getValue(VALIDATION_USE_PROXY, Boolean.FALSE);
	}

	public String getProxyAddress() {
		return configuration.getValue(VALIDATION_PROXY, null);
	}

	/**
	 * -1 stands for an unset port.
	 */
	public int getProxyPort() {
		return configuration.getValue(VALIDATION_PROXY_PORT, -1);
	}

}
