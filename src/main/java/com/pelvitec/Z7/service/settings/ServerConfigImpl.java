/*
 * Reads server and branding settings from two ConfigStore layers, a brand store and a debug store.
 * readSetting lets a value in the debug store win over the brand value and falls back to each
 * getter's default. Writes go only to the brand store, so a value for the same key in the debug
 * store keeps masking them. isGsdEnabled does not use the layered read; instead it walks both
 * stores through a fixed order of checks. The version is a constant string, not a stored setting.
 */
package com.pelvitec.Z7.service.settings;

import android.text.TextUtils;

import com.pelvitec.Z7.common.FeatureFlags;
import com.pelvitec.Z7.common.config.BooleanSetting;
import com.pelvitec.Z7.common.config.PreferenceSetting;
import com.pelvitec.Z7.common.config.ConfigStore;
import com.pelvitec.Z7.common.config.IntegerSetting;
import com.pelvitec.Z7.common.config.StringSetting;
import com.pelvitec.Z7.shared.Z7Logger;

public class ServerConfigImpl implements ServerConfig {
    private static final PreferenceSetting gsdEnabledKey = new BooleanSetting("service_discovery_enabled");
    private static final PreferenceSetting gsdAddressKey = new StringSetting("gsd_address");
    private static final PreferenceSetting brandIdKey = new StringSetting("brand_id");
    private static final PreferenceSetting relayAddressKey = new StringSetting("relay_address");
    private static final PreferenceSetting relayPortKey = new IntegerSetting("relay_port");
    private static final PreferenceSetting simCardRequiredKey = new BooleanSetting("sim_card_required");
    public static final PreferenceSetting pushEnableTrigger = new BooleanSetting("push_android_enable_trigger");
    private static final PreferenceSetting smsTriggerPrefixKey = new StringSetting("sms_trigger_prefix");
    private static final PreferenceSetting smsTriggerPortKey = new IntegerSetting("sms_trigger_port");
    private static final PreferenceSetting attachmentPathKey = new StringSetting("external_attachment_path");
    private static final PreferenceSetting logPathKey = new StringSetting("external_log_path");
    private static final PreferenceSetting relaylessKey = new BooleanSetting("is_relayless");
    private static final PreferenceSetting iasEnabledKey = new BooleanSetting("ias_enabled");
    /**
     * Setters write here, and readSetting consults it first.
     */
    private final ConfigStore brandSettings;
    /**
     * Never written by this class; its values take precedence in readSetting and decide the first
     * two checks of isGsdEnabled.
     */
    private final ConfigStore debugSettings;

    public ServerConfigImpl(ConfigStore brandSettings, ConfigStore debugSettings) {
        this.brandSettings = brandSettings;
        this.debugSettings = debugSettings;
    }

    public String getGsdAddress() {
        return (String) readSetting(gsdAddressKey, null);
    }

    public String getBrandId() {
        return (String) readSetting(brandIdKey, null);
    }

    public String getRelayAddress() {
        return (String) readSetting(relayAddressKey, null);
    }

    public int getRelayPort() {
        // Yields -1 when neither store holds a port; e.g. a brand port of 443 with no debug entry
        // gives 443, and a debug entry of 8080 then gives 8080.
        return (Integer) readSetting(relayPortKey, -1);
    }

    public String getRelayEndpoint() {
        // Joins address and port with a colon, so address A and port 443 give "A:443".
        return getRelayAddress() + ":" + getRelayPort();
    }

    public boolean isSimCardRequired() {
        return (Boolean) readSetting(simCardRequiredKey, false);
    }

    public boolean setRelayAddress(String address) {
        if (address == null)
            return false;
        else return brandSettings.writeSetting(relayAddressKey, address);
    }

    public boolean setRelayPort(int port) {
        // Zero and negative ports are refused with false and nothing is written; otherwise the
        // brand store's write result is returned.
        if (port < 1)
            return false;
        else return brandSettings.writeSetting(relayPortKey, port);
    }

    public boolean setBrandId(String brandId) {
        if (brandId == null)
            return false;
        else return brandSettings.writeSetting(brandIdKey, brandId);
    }

    public String getVersion() {
        return "28.44.9958.1";
    }

    public boolean isIasEnabled() {
        return (Boolean) readSetting(iasEnabledKey, false);
    }

    public boolean isPushEnabled() {
        // Push counts as enabled only when the stored trigger flag and the global
        // FeatureFlags.triggersEnabled switch are both true.
        return (Boolean) readSetting(pushEnableTrigger, false) && FeatureFlags.triggersEnabled;
    }

    public String getSmsTriggerAddress() {
        // Built as the prefix, a colon, the port and a trailing space, using the getters' defaults
        // when neither store sets a value.
        return getSmsTriggerPrefix() + ":" + getSmsTriggerPort() + " ";
    }

    public String getSmsTriggerPrefix() {
        return (String) readSetting(smsTriggerPrefixKey, "//wma:");
    }

    public int getSmsTriggerPort() {
        return (Integer) readSetting(smsTriggerPortKey, 4010);
    }

    public String getExternalLogPath() {
        return (String) readSetting(logPathKey, null);
    }

    public boolean isGsdEnabled() {
        boolean enabled;
        // A non-empty relay address in the debug store disables GSD outright, before any GSD flag
        // is looked at.
        if (!TextUtils.isEmpty((String) debugSettings.readSetting(relayAddressKey, ""))) {
            Z7Logger.fine("SystemServerSettings", "Disable GSD because relay host is set in debug configuration");
            enabled = false;
        } else if (!(Boolean) debugSettings.readSetting(gsdEnabledKey, true)) {
            Z7Logger.fine("SystemServerSettings", "GSD is disabled in debug configuration");
            enabled = false;
        } else if ((Boolean) brandSettings.readSetting(gsdEnabledKey, true)) {
            Z7Logger.fine("SystemServerSettings", "GSD is enabled in brand settings");
            enabled = true;
        } else if (!TextUtils.isEmpty((String) debugSettings.readSetting(gsdAddressKey, null))) {
            enabled = true;
        } else {
            Z7Logger.warning("SystemServerSettings", "GSD address is not set in debug configuration, so disable GSD");
            enabled = false;
        }
        return enabled;
    }

    // debug configuration overrides brand settings
    private Object readSetting(PreferenceSetting setting, Object value) {
        // The brand value becomes the default passed to the debug store, so the debug value wins
        // when present; otherwise the brand value, or the caller's default, comes through.
        value = brandSettings.readSetting(setting, value);
        value = debugSettings.readSetting(setting, value);
        return value;
    }

    public boolean isRelayless() {
        return (Boolean) readSetting(relaylessKey, false);
    }
}
