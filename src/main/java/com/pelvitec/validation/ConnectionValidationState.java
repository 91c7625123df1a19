/*
 * Decides whether the subscriber's MSISDN must be validated again, starts a validation and passes
 * the outcome to registered listeners. validate() asks ValidatorFactory for a ConnectionValidator
 * of the current mode. The chosen strategy reports back through onValidationSent() and
 * handleValidationResult(), which store timestamps, the MSISDN and the IMSI in ValidationSettings.
 * In "dual" protocol an HTTP failure switches validationMode to "sms" and calls validate() again
 * without telling listeners. isValidationRequired() tests its triggers in a fixed order: first
 * validation, startup, SIM change, then periodic.
 */
package com.pelvitec.validation;

import com.pelvitec.Z7.service.settings.AccountInfo;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.AppContext;
import com.pelvitec.provisioning.PropertyStore;

import java.util.ArrayList;
import java.util.List;

public class ConnectionValidationState {
    private final ValidatorFactory validatorFactory;
    private final ValidationSettings settings;
 	private final LegacyTaskExecutor connectionManager;
    private final AccountInfo accountInfo;
    private List<ValidationListener> listeners = new ArrayList<>();
    /**
     * Set at construction. isStartupValidationDue() treats any last validation earlier than this
     * as stale, so each new instance counts as a new startup.
     */
    private long createdAt;
    /**
     * Mode handed to the factory: "http" or "sms" in dual protocol, otherwise the configured
     * protocol string. Any value other than "sms" yields the HTTP strategy.
     */
    private String validationMode;

	public ConnectionValidationState(
		AppContext context, LegacyTaskExecutor connectionManager, ValidationSettings settings, 
		PropertyStore localAddress, AccountInfo accountInfo
	) {
		this.createdAt = System.currentTimeMillis();
		this.connectionManager = connectionManager;
        this.accountInfo = accountInfo;
		// The factory gets this object so the validators and strategies it builds can call back
		// into onValidationStarting, onValidationSent and handleValidationResult.
		this.validatorFactory = new ValidatorFactory(context, this, settings, localAddress);
		this.settings = settings;
		// Dual mode starts with HTTP; the mode becomes "sms" only in handleValidationResult, after
		// an HTTP failure.
		this.validationMode = isDualMode() ? "http" : settings.getValidationProtocol();
    }

	public void addListener(ValidationListener listener) {
    	listeners.add(listener);
   	}

    public void validate() {
        if (!isValidationEnabled()) {
            Z7Logger.fine("ConnectionValidationState", "No validation in use");
        } else {
            // Outside dual mode the protocol is the one configured now (the relay's settings
            // may have set it after this state was made).
            if (!isDualMode()) validationMode = settings.getValidationProtocol();
            // A new validator and strategy are built on every call; nothing is reused between
            // attempts.
            ConnectionValidator connValidator = validatorFactory.createValidator(validationMode);
            connValidator.startValidation();
        }
    }

    public void onValidationStarting() {
    	 Z7Logger.info("ConnectionValidationState", "validationStarting");
    }

    public void onValidationSent() {
    	// Forward to listeners
    	Z7Logger.info("ConnectionValidationState", "validationSent");
    	// The send time and the current IMSI are stored before any listener is called.
    	recordValidationSent();
    	// The loop runs over a copy, so a listener that adds listeners during its callback doesn't
    	// disturb it.
    	for (ValidationListener listener : listeners.toArray(new ValidationListener[0])) {
			listener.onValidationSent(isBlockingUsage());
		}
    }

    public void handleValidationResult(String msisdn) {
    	Z7Logger.info("ConnectionValidationState", "validationCompleted: " + msisdn);
        // A null msisdn is the strategies' failure signal.
        final boolean validated = msisdn != null;
		if (validated) {
			storeMsisdn(msisdn);
		}
		if (isDualMode()) {
			// Trace in dual mode: HTTP fails (null while the mode is "http"), so the mode becomes
			// "sms" and validate() sends the SMS. When that outcome arrives the mode is "sms", so
			// this branch is skipped, the mode resets to "http" and listeners get the result.
			if(!validated && validationMode.equals("http")) {
                Z7Logger.info("ConnectionValidationState", "dual validation: http validation failed, trying sms");

                //start sms validation
                validationMode = "sms";
                validate();
                return;  //do not notify listener
			}

			//we either succeeded or failed both over http and sms
			//- restore validation mode to http.
			validationMode = "http";
		}

        notifyListeners(msisdn);
	}
	
    private void notifyListeners(String msisdn) {

        //get a snapshot of listeners
        final boolean validated = msisdn != null;
        for (ValidationListener listener : listeners.toArray(new ValidationListener[0])) {
			if (validated) {
				listener.onValidated(msisdn);
			} else {
				listener.onValidationFailed(isBlockingUsage());
			}
		}
    }
    
    private void recordValidationSent()  {
    	settings.markMsisdnValidationSent();
    	// The IMSI of this attempt is kept so the SIM-change check can compare against it when
    	// usage isn't blocked.
    	settings.setImsiPreviousAttempt(accountInfo.getImsi());
    }
    
    private void storeMsisdn(String msisdn)  {
		// updateMsisdn reports whether the stored value changed, and a profile update is submitted
		// only then.
		boolean msisdnUpdated = settings.updateMsisdn(msisdn);
		settings.markMsisdnValidated();
		
		//always store imsi on success
		settings.setImsi(accountInfo.getImsi());
        if (msisdnUpdated) {
        	connectionManager.submitProfileUpdate();
        }
    }
    
    /**
     * Triggers are tested in order and the first match wins, so the log names the trigger that
     * fired.
     */
    public boolean isValidationRequired() {
        boolean result = false;

        if (!isValidationEnabled()) {
            Z7Logger.info("ConnectionValidationState", "msisdn validation disabled");

        } else if (isFirstValidation()) {
        	Z7Logger.info("ConnectionValidationState", "initial validation required");
            result = true;

        } else if (isStartupValidationDue()) {
        	Z7Logger.info("ConnectionValidationState", "startup triggers validation");
            result = true;

        } else if (isSimChangeValidationDue()) {
        	Z7Logger.info("ConnectionValidationState", "sim change triggers validation");
            result = true;

        } else if (isPeriodicValidationDue()) {
        	Z7Logger.info("ConnectionValidationState", "periodic revalidation triggers validation");
            result = true;

        } else {
        	Z7Logger.info("ConnectionValidationState", "validation not required");

        }
    	return result;
    }

    public boolean isValidationEnabled() {
        String protocol = settings.getValidationProtocol();
        return protocol != null && protocol.length() > 0;
    }
    
    private boolean isDualMode() {
        String protocol = settings.getValidationProtocol();
        return protocol != null && protocol.equals("dual");
    }

    private boolean isFirstValidation() {
        return !hasValidated();
    }

    private boolean isStartupValidationDue() {
        boolean result = false;
        if (settings.isRevalidationAtStartup()) {
            long lastValidatedAt = getLastValidationTime();
            // True when the last validation (or send) happened before this object was created. The
            // -1 stored when nothing has happened yet is also below createdAt.
            result = lastValidatedAt < createdAt;
        }
        return result;
    }
    

    private boolean isSimChangeValidationDue() {
        boolean result = false;
        if (settings.isRevalidationSim()) {
            String storedSubscriber = getStoredSubscriber();
            // An empty stored IMSI, which is the setting's default, never triggers; otherwise any
            // difference from the current IMSI does.
            if (storedSubscriber != null && storedSubscriber.length() > 0) {
                result = !storedSubscriber.equals(accountInfo.getImsi());
            }
        }
        return result;
    }
    
    private boolean isPeriodicValidationDue() {
        boolean result = false;
        long interval = getPeriodicIntervalMillis();
        if (interval > 0) {
            long lastValidatedAt = getLastValidationTime();
            // Example: 24 hours gives 86,400,000 ms, so a last validation 25 hours ago is due. A
            // last time of -1 (never) makes the difference larger than any positive interval.
            result = System.currentTimeMillis() - lastValidatedAt > interval;
        }
        return result;
    }


    private boolean hasValidated() {
        return getLastValidationTime() > 0;
    }

    private long getLastValidationTime() {
        // When validation blocks usage only a confirmed validation counts; otherwise merely
        // sending one resets the timing checks above.
        return settings.isValidationBlocksUsage()? settings.getMsisdnValidatedAt() : settings.getMsisdnValidationSentAt();
    }

    private String getStoredSubscriber() {
        // Picks the IMSI stored at the last success when usage is blocked, otherwise the IMSI
        // stored at the last send.
        return  isBlockingUsage()? settings.getImsi() : settings.getImsiPreviousAttempt();
    }
    
    public boolean isBlockingUsage() {
    	return settings.isValidationBlocksUsage();
    	
    }
    
    public long getWaitTimeMillis() {
    	return settings.getWaitTimeMillis();
    }
    
    public long getPeriodicIntervalMillis() {
    	int hours = settings.getValidationPeriodicHours();
    	long millis = 60L * 60L * 1000L; //one hour in milliseconds    	    	
    	// The int hours is widened to long by the multiplication, for example 2 hours gives
    	// 7,200,000 ms. Zero or a negative value disables periodic checks.
    	return hours * millis;    	
    }
    
    public boolean isPeriodicValidationEnabled()  {
    	return isValidationEnabled() && getPeriodicIntervalMillis() > 0;
    }

}
