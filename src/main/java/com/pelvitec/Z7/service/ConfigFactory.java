/*
 * Builds a ConfigStore for a client by loading that client's Z7Preferences through
 * PreferencesFactory and wrapping them in a PreferenceStore. Each getConfig call makes a new
 * wrapper.
 */
package com.pelvitec.Z7.service;

import android.content.Context;

import com.pelvitec.Z7.common.config.ConfigStore;
import com.pelvitec.Z7.common.config.PreferenceStore;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.shared.Z7Preferences;

/**
 * Creates the proper configuration objects for the given client.
 */
public class ConfigFactory {
    private final Context context;

    public ConfigFactory(Context context) {
        this.context = context;
    }

    private ConfigStore wrap(Z7Preferences prefs) {
    	return new PreferenceStore(prefs);
    }

    public ConfigStore getConfig(int clientId) {
		Z7Preferences prefs = PreferencesFactory.getClientPreferences(context, clientId);
		return wrap(prefs);
    }


}
