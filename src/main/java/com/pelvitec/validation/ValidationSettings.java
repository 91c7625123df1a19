/*
 * Typed accessors over a ConfigStore that holds the MSISDN validation configuration and its
 * bookkeeping. Each value has a static PreferenceSetting key and a default passed to readSetting,
 * and the result is cast to the key's type. Timestamps default to -1, meaning never;
 * ConnectionValidationState's hasValidated() relies on this by testing for values above 0. The
 * bookkeeping writers are package-private, while the public setters let other code configure the
 * process.
 */
package com.pelvitec.validation;

import com.pelvitec.Z7.common.config.BooleanSetting;
import com.pelvitec.Z7.common.config.ConfigStore;
import com.pelvitec.Z7.common.config.IntegerSetting;
import com.pelvitec.Z7.common.config.LongSetting;
import com.pelvitec.Z7.common.config.PreferenceSetting;
import com.pelvitec.Z7.common.config.StringSetting;

public class ValidationSettings {
    /**
     * Results of validation: the last MSISDN, when it was confirmed or sent, and the IMSI stored
     * at success and at the last send.
     */
    private static final PreferenceSetting msisdnKey = new StringSetting("msisdn");
    private static final PreferenceSetting msisdnValidatedAtKey = new LongSetting("msisdn_validated_at_timestamp");
    private static final PreferenceSetting imsiKey = new StringSetting("imsi");
    private static final PreferenceSetting imsiPreviousAttemptKey = new StringSetting("imsi_previous_validation_attempt");
    private static final PreferenceSetting msisdnValidationSentAtKey = new LongSetting("msisdn_validation_sent_at_timestamp");

    /**
     * Tuning values: the wait time in minutes, and the periodic interval in hours, where 0
     * disables periodic checks.
     */
    private static final PreferenceSetting validationWaitMinutesKey = new LongSetting("validation_wait_time_minutes");
    private static final PreferenceSetting validationPeriodicHoursKey = new IntegerSetting("validation_periodic_hours");

    /**
     * Protocol and transport settings. An empty protocol disables validation, and "dual" tries
     * HTTP first and then SMS.
     */
    private static final PreferenceSetting validationProtocolKey = new StringSetting("validation_protocol");
    private static final PreferenceSetting validationUrlKey = new StringSetting("validation_url");
    private static final PreferenceSetting revalidationAtStartupKey = new BooleanSetting("revalidation_at_startup");
    private static final PreferenceSetting revalidationSimKey = new BooleanSetting("revalidation_sim");
    private static final PreferenceSetting validationBlocksUsageKey = new BooleanSetting("validation_blocks_usage");
    private static final PreferenceSetting validationPhonenumberKey = new StringSetting("validation_phonenumber");
    private static final PreferenceSetting validationKeywordKey = new StringSetting("validation_keyword");
    private static final PreferenceSetting validationUseProxyKey = new BooleanSetting("validation_use_proxy");
    private static final PreferenceSetting validationProxyKey = new StringSetting("validation_proxy");
    private static final PreferenceSetting validationProxyPortKey = new IntegerSetting("validation_proxy_port");

    private ConfigStore store;

    public ValidationSettings(ConfigStore store) {
    	this.store = store;
    }

    /**
     * Writes only when the value differs from the stored one and reports whether it did; a missing
     * stored value counts as different. msisdn must not be null because equals is called on it.
     */
    boolean updateMsisdn(String msisdn) {
    	boolean msisdnUpdated = false; 
    	Object oldMsisdn = store.readSetting(msisdnKey, null);
    	if (!msisdn.equals(oldMsisdn)) {
    		store.writeSetting(msisdnKey, msisdn);
    		msisdnUpdated = true;
    	}

    	return msisdnUpdated;
    }

    public java.lang.String getMsisdn() {
    	return (String) store.readSetting(msisdnKey, "");
    }

    public long getWaitTimeMillis() {
    	long result = (Long) store.readSetting(validationWaitMinutesKey, -1L); 
    	
    	// if the wait time was present in storage, calculate milliseconds
    	if(result != -1L) { 
    		// Example: 5 stored minutes become 300,000 ms.
    		result = result * 60000L;
    	}
    	return result; 
    }

    public boolean setWaitTimeMinutes(long timeMinutes) {
   		return store.writeSetting(validationWaitMinutesKey, timeMinutes);
    }

    boolean isRevalidationAtStartup() {
    	return (Boolean) store.readSetting(revalidationAtStartupKey, false);
    }

    public boolean setRevalidationAtStartup(boolean revalidationAtStartup) {
    	return store.writeSetting(revalidationAtStartupKey, revalidationAtStartup);
    }

    boolean isRevalidationSim() {
    	return (Boolean) store.readSetting(revalidationSimKey, false);
    }

    public boolean setRevalidationSim(boolean revalidationSim) {
    	return store.writeSetting(revalidationSimKey, revalidationSim);
    }
    
    public boolean isValidationBlocksUsage() {
    	return (Boolean)store.readSetting(validationBlocksUsageKey, false);    	
    }
    
    public boolean setValidationBlocksUsage(boolean validationBlocksUsage) {
    	return store.writeSetting(validationBlocksUsageKey, validationBlocksUsage);
    	
    }

    public java.lang.String getValidationKeyword() {
    	return (String)store.readSetting(validationKeywordKey, "");
    }

    java.lang.String getValidationProtocol() {
        // A missing protocol is stored as "", so later reads find a value; "" makes
        // isValidationEnabled() false.
        String result = (String)store.readSetting(validationProtocolKey, null); 
        if (result == null) {
        	result = "";
        	store.writeSetting(validationProtocolKey, result);
        }
        return result;
    }

    public boolean setValidationProtocol(java.lang.String validationProtocol) {
    	return store.writeSetting(validationProtocolKey, validationProtocol);
    }

    java.lang.String getValidationUrl() {
       // Uses the same write-back as the protocol. An empty URL leaves the request URL without a
       // scheme, so building it fails.
       String result = (String)store.readSetting(validationUrlKey, null); 
       if (result == null) {
       	result = "";
       	store.writeSetting(validationUrlKey, result);
       }
       return result;
    }

    public boolean setValidationUrl(java.lang.String validationUrl) {
    	return store.writeSetting(validationUrlKey, validationUrl);
    }

    long getMsisdnValidatedAt() {
    	return (Long)store.readSetting(msisdnValidatedAtKey, -1L);
    }

    void markMsisdnValidated() {
     	// Confirmation time, which ConnectionValidationState uses as the last validation time when
     	// validation blocks usage.
     	store.writeSetting(msisdnValidatedAtKey, System.currentTimeMillis()); 
    }

    long getMsisdnValidationSentAt() {
   	 return (Long)store.readSetting(msisdnValidationSentAtKey, -1L);
    }

    void markMsisdnValidationSent() {
    	 // Send time, which is used as the last validation time when usage is not blocked.
    	 store.writeSetting(msisdnValidationSentAtKey, System.currentTimeMillis());
    }

    java.lang.String getImsi() {
    	return (String)store.readSetting(imsiKey, "");
    }

    /**
     * ConnectionValidationState writes this on each success and compares it for SIM changes when
     * usage is blocked.
     */
    boolean setImsi(java.lang.String imsi) {
    	return store.writeSetting(imsiKey, imsi); 
    }

    java.lang.String getImsiPreviousAttempt() {
    	return (String)store.readSetting(imsiPreviousAttemptKey, "");
    }

    /**
     * Written on each send and compared for SIM changes when usage is not blocked.
     */
    boolean setImsiPreviousAttempt(java.lang.String imsi) {
    	return store.writeSetting(imsiPreviousAttemptKey, imsi); 
    }

    int getValidationPeriodicHours() {
    	// The default of 0 turns periodic revalidation off.
    	return (Integer) store.readSetting(validationPeriodicHoursKey, 0);
    }

    public boolean setValidationPeriodicHours(int periodicHours) {
    	return store.writeSetting(validationPeriodicHoursKey, periodicHours);
    }

    java.lang.String getValidationPhonenumber() {
       // Unset returns null rather than "".
       return (String)store.readSetting(validationPhonenumberKey, null); 
    }

    public boolean setValidationPhonenumber(java.lang.String phonenumber) {
    	return store.writeSetting(validationPhonenumberKey, phonenumber);  
    }

    public boolean isValidationUseProxy() {
    	return (Boolean)store.readSetting(validationUseProxyKey, false); 
    }

    public java.lang.String getValidationProxy() {
    	return (String)store.readSetting(validationProxyKey, null); 
    }

    public int getValidationProxyPort() {
    	// Returns -1 when unset, which is outside the valid port range.
    	return (Integer) store.readSetting(validationProxyPortKey, -1); 
    }
}
