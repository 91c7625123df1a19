package com.pelvitec.Z7.common.settings;

/**
 * A store of configuration values read and written through typed keys.
 */
public interface Configuration {
    public <T> T getValue(ConfigurationKey<T> key, T defaultValue);

    /**
     * @return true if the stored value changed.
     */
    public <T> boolean setValue(ConfigurationKey<T> key, T value);
}
