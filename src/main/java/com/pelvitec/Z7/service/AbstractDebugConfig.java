package com.pelvitec.Z7.service;

import android.text.TextUtils;

import com.pelvitec.Z7.common.config.ConfigStore;
import com.pelvitec.Z7.common.config.PreferenceSetting;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Properties;

/**
 * Abstract class to handle retrieving the actual debug configurations from different
 * sources.  Those retrieval sources are translated into the Properties object for reading.
 * 
 */
public abstract class AbstractDebugConfig implements ConfigStore {
    /**
     * Set only once loadFromSource reports true. Until then, every read retries the load.
     */
    private boolean initialized = false;
    protected Properties properties = new Properties();

    public AbstractDebugConfig() {
    }

    /**
     * Loads lazily on the first read. The flag is checked here without the lock, and
     * initDebugSettings checks it again under the lock.
     */
    @Override
    public Object readSetting(PreferenceSetting setting, Object dflt) {
        if (!initialized) {
            initDebugSettings();
        }
        return setting.readProperty(properties, dflt);
    }

    /**
     * Debug settings are read-only, and subclasses cannot change that.
     */
    @Override
    public final boolean writeSetting(PreferenceSetting setting, Object value) {
        throw new UnsupportedOperationException("Can't set debug configuration values");
    }

    /**
     * Initializes all debug configurations based on the configured source.
     *
     */
    private synchronized void initDebugSettings() {
        Z7Logger.info("DebugConfig", "initializing debug settings");
        if (!initialized) {
            initialized = loadFromSource();
            // The log level is applied only after a successful load, so a later read does not
            // apply it again.
            if (initialized) {
                applyLogLevel();
            }
        }

        // This runs on every call, including each retried load.
        logSettings();
    }

    protected void logSettings() {
        Z7Logger.info("DebugConfig", "Debug configurations (" + properties.size() + " total):");
        for (Object key : properties.keySet()) {
            Z7Logger.info("DebugConfig", "   - " + key + "=" + properties.get(key));
        }
    }

    /**
     * Helper method that configures logging state if the user has a log level
     * setting.
     */
    private void applyLogLevel() {
        // Only "log_level" is applied, and surrounding whitespace is trimmed, so " 3 " parses as
        // 3. A missing or empty value leaves the logger level unchanged.
        String level = properties.getProperty("log_level");
        if (!TextUtils.isEmpty(level)) {
            try {
                // Parse the string into an integer log level.
                Z7Logger.setLogLevel(Integer.parseInt(level.trim()));
            } catch (NumberFormatException ex) {
                // A non-numeric level is logged and ignored, so reading settings still works.
                Z7Logger.warning("DebugConfig", "Badly formatted log level in debug file '"
                        + level + "'");
            }
        }
    }

    /**
     * Retrieve settings from the source and store into it the properties object.
     * @return true if loading is finished and need not be repeated.
     */
    protected abstract boolean loadFromSource();
}
