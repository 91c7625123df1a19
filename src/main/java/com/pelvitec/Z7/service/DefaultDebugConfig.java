package com.pelvitec.Z7.service;

import com.pelvitec.Z7.common.config.PreferenceSetting;

/**
 * Implementation of AbstractDebugConfig that returns the default value of all settings.
 *
 */
public class DefaultDebugConfig extends AbstractDebugConfig {
    public DefaultDebugConfig() {
    }

    /**
     * This bypasses the lazy load entirely, so loadFromSource is never called and the caller's
     * default always comes back.
     */
    @Override
    public Object readSetting(PreferenceSetting setting, Object dflt) {
        return dflt;
    }

    @Override
    protected boolean loadFromSource() {
        // No source, nothing to load
        return true;
    }
}
