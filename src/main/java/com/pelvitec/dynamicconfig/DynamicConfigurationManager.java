/*
 * Fetches instance brand settings from a server and applies them to connection, push and MSISDN
 * validation settings. requestInstanceBrandSettings sends the request. A reply handed to
 * onSettingsReceived or submit is posted to a Handler on the given Looper, where
 * ConfigReceivedTask runs applySettings and notifies the listener. Whether a fetch is due comes
 * from DynamicConfigurationSettings: the feature must be on, an update must be required and the
 * period since the last saved update must have passed.
 */
package com.pelvitec.dynamicconfig;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pelvitec.Z7.service.settings.TransportSettings;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.QuietTimeSettings;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.AppContext;
import com.pelvitec.connection.ConnectionContext;
import com.pelvitec.connection.KeepaliveConfiguration;
import com.pelvitec.validation.ValidationSettings;
import com.pelvitec.c.endpoint.EndpointConnection;
import com.pelvitec.c.endpoint.Request;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.token.Result;
import com.pelvitec.provisioning.DeviceInfoMessage;
import com.pelvitec.provisioning.TransportAddress;

import java.util.List;

public class DynamicConfigurationManager {
    private final AppContext appContext;
    private final EndpointConnection requestSender;
    private final TransportSettings profile;
    private final ValidationSettings msisdnSettings;
    private final KeepaliveConfiguration connectionConfig;
    private final QuietTimeSettings pushSettings;
    /**
     * Address for the settings request, built once in the constructor.
     */
    private TransportAddress requestHeader;
    /**
     * Package-visible so that ConfigReceivedTask can save the update time, clear the update flag
     * and notify the listener.
     */
    final DynamicConfigurationSettings settings;
    final DynamicConfigurationListener listener;
    private Handler handler;

    public DynamicConfigurationManager(
            AppContext context,
            EndpointConnection requestSender,
            Looper configLooper,
            DynamicConfigurationListener listener,
            DynamicConfigurationSettings instanceBrandSettings,
            ValidationSettings msisdnSettings,
            KeepaliveConfiguration connectionConfig,
            QuietTimeSettings pushSettings,
            TransportSettings pluginSettings) {

        appContext = context;
        this.requestSender = requestSender;
        handler = new Handler(configLooper);
        this.listener = listener;
        settings = instanceBrandSettings;
        this.msisdnSettings = msisdnSettings;
        this.connectionConfig = connectionConfig;
        this.pushSettings = pushSettings;
        requestHeader = new TransportAddress(
                ConnectionContext.maxRetries,
                1,
                (byte) 0);
        this.profile = pluginSettings;
        Z7Logger.info("DynamicConfigurationManager", "Instance brand settings update period is:"
                + instanceBrandSettings.getUpdatePeriod());
    }

    public boolean isUpdateNeeded() {
        // For example, with the default period of 86,400,000 ms and a last update at 1,000,000 ms,
        // an update is due once the clock reaches 87,400,000 ms. With no saved time, the stored 0
        // makes an update due at once.
        return isEnabled() && getTimeUntilNextUpdate() <= 0;
    }

    private boolean isEnabled() {
        // Both flags must hold; the feature flag defaults to off and the update-required flag
        // defaults to on.
        return settings.isFeatureEnabled() && settings.isUpdateRequired();
    }

    public void resetUpdateRequired() {
        settings.markUpdateRequired();
    }

    /**
     * A period of zero or less turns periodic updates off, while isUpdateNeeded can still report a
     * one-off update as due.
     */
    public boolean isPeriodicUpdateEnabled() {
        return isEnabled() && settings.getUpdatePeriod() > 0;
    }

    public long getUpdatePeriod() {
        return settings.getUpdatePeriod();
    }

    private long getTimeUntilNextUpdate() {
        return (settings.getLastUpdateTime() + settings.getUpdatePeriod()) -
                System.currentTimeMillis();
    }

    public void requestInstanceBrandSettings() {
        // The provisioning value goes at key 5; when there is no stored DeviceInfoMessage, an
        // empty string is sent.
        DeviceInfoMessage plugin = profile.getStore();
        String brand = plugin != null ? plugin.getProvisioning() : "";
        FeedEntry m = new FeedEntry();
        m.put(5, brand);

        Z7Logger.finest("DynamicConfigurationManager", "Sending a sendGetInstanceBrandSettings request");

        // This task id becomes the request's token.
        int token = SDTask.nextId();

        // A send that does not succeed reports onConfigFailed right away, on the caller's thread.
        if (!Result.isSuccess(
            requestSender.sendRequestTo(
                new Request(
                    (short) 2,
                    (short) 33,
                    m,
                    Integer.valueOf(token)),
                requestHeader,
                new InstanceBrandCallback(this)))) {
            listener.onConfigFailed();
        }
    }

    public void onSettingsReceived(FeedEntry response) {
        // Posting moves processing onto the configuration Looper's thread, so the caller returns
        // before any settings are applied.
        handler.post(new ConfigReceivedTask(this, response));
    }

    /** The configuration the relay pushes, handled as a received one. */
    public void submit(FeedEntry response) {
        onSettingsReceived(response);
    }

    final boolean applySettings(FeedEntry response) {
        // Requires at least two entries, with key names at 0 and values at 1, paired by index; a
        // smaller map throws IllegalArgumentException. A null key list applies nothing and returns
        // false.
        if (response != null && response.size() >= 2) {
            StringBuffer sb = new StringBuffer("got new instance branding:\n");

            boolean configChanged = false;
            List keys = response.getList(0);
            List values = response.getList(1);
            for (int i = 0; keys != null && i < keys.size(); ++i) {
                String key = String.valueOf(keys.get(i));
                // This lookup sits outside the per-key try, so an exception from values.get ends
                // the whole apply and reaches ConfigReceivedTask's catch.
                String value = String.valueOf(values.get(i));
                sb.append("     \"").append(key).append("\"=\"").append(value).append("\"\n");
                
                // Each key is applied in its own try: a bad value, such as a non-numeric timeout,
                // is logged and skipped, and later keys still run.
                try {
                    boolean configItemChanged = false;
                    
                    if ("client.inactivity_timeout".equals(key)) {
                        // Timeouts and intervals arrive in seconds and are set in milliseconds, so
                        // 30 becomes 30000; values above 2147483 overflow int in the
                        // multiplication.
                        configItemChanged = connectionConfig.setInactivityTimeout(Integer.parseInt(value) * 1000);
                    } else if ("client.inactivity_disconnect".equals(key)) {
                        // Integer flags treat any non-zero number as true.
                        configItemChanged = connectionConfig.setDisconnectEnabled(Integer.parseInt(value) != 0);
                    } else if ("client.keepalive_timeout".equals(key)) {
                        configItemChanged = connectionConfig.setKeepaliveInterval(Integer.parseInt(value) * 1000);
                    } else if ("client.keepalive_interval_min".equals(key)) {
                        configItemChanged = connectionConfig.setIntervalMin(Integer.parseInt(value) * 1000);
                    } else if ("client.keepalive_interval_max".equals(key)) {
                        configItemChanged = connectionConfig.setIntervalMax(Integer.parseInt(value) * 1000);
                    } else if ("client.push_always_on_roam".equals(key)) {
                        // Inverted: "true" in any case turns roaming quiet time off, and any other
                        // text, including "1", turns it on, because parseBoolean accepts only
                        // "true".
                        configItemChanged = pushSettings.setQuietTimeRoaming(!Boolean.parseBoolean(value));
                    } else if ("client.msisdn_validation_at_startup".equals(key)) {
                        configItemChanged = msisdnSettings.setRevalidationAtStartup(Integer.parseInt(value) != 0);
                    } else if ("client.msisdn_validation_protocol".equals(key)) {
                        configItemChanged = msisdnSettings.setValidationProtocol(value);
                    } else if ("client.msisdn_validation_url".equals(key)) {
                        configItemChanged = msisdnSettings.setValidationUrl(value);
                    } else if ("client.msisdn_validation_blocks_usage".equals(key)) {
                        configItemChanged = msisdnSettings.setValidationBlocksUsage(Integer.parseInt(value) != 0);
                    } else if ("client.msisdn_validation_periodic_hours".equals(key)) {
                        configItemChanged = msisdnSettings.setValidationPeriodicHours(Integer.parseInt(value));
                    } else if ("client.msisdn_validation_wait_time_minutes".equals(key)) {
                        configItemChanged = msisdnSettings.setWaitTimeMinutes(Long.parseLong(value));
                    } else if ("client.msisdn_revalidation_sim".equals(key)) {
                        configItemChanged = msisdnSettings.setRevalidationSim(Integer.parseInt(value) != 0);
                    } else if ("system.msisdn_validation_phonenumber".equals(key)) {
                        configItemChanged = msisdnSettings.setValidationPhonenumber(value);
                    } else if ("client.account_lock_domains".equals(key)) {
                        // Forwards the raw value in an intent and leaves configItemChanged false,
                        // so this key never counts as a change.
                        Intent intent = new Intent("com.valrevio.Z7.APP_LOCK_EMAIL_DOMAINS_UPDATED");
                        intent.putExtra("app_lock_email_domains", value);
                        appContext.getIntentSender().send(intent, 0);
                    } else {
                        Z7Logger.warning(
                                "DynamicConfigurationManager",
                                "Unknown dynamic configuration key: " + key);
                    }                    
                    // configChanged ends true if any setter reported a change.
                    configChanged |= configItemChanged;
                } catch (Exception e) {
                    Z7Logger.severe("DynamicConfigurationManager", "Error parsing dynamic configuration parameter, key="
                            + key + ", value=" + value, e);                    
                } 
            }
            Z7Logger.info("DynamicConfigurationManager", sb.toString());
            Z7Logger.info("DynamicConfigurationManager", "Configuration changed: " + configChanged);
            return configChanged;
        } else {
            throw new IllegalArgumentException("Instance brand settings map is invalid");
        }
    }
}
