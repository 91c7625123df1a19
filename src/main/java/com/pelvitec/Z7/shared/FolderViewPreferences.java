/*
 * Answers feature-gate questions from boolean settings in a ConfigStore. Each flag is looked up
 * under a prefixed key, then an unprefixed key, then the bare flag name. Each gate method passes
 * the action path with its own fixed flag suffix.
 */
package com.pelvitec.Z7.shared;

import com.pelvitec.Z7.common.Z7FeatureGate;
import com.pelvitec.Z7.common.config.BooleanSetting;
import com.pelvitec.Z7.common.config.ConfigStore;

public class FolderViewPreferences implements Z7FeatureGate {


    private ConfigStore prefs;

    private String prefix;

    public FolderViewPreferences(final String prefix, final ConfigStore prefs) {

        this.prefs = prefs;
        // A null prefix becomes an empty string, so the first and second lookups then use the same
        // key.
        this.prefix = (prefix != null) ? prefix + "." : "";

    }

    /**
     * Example with prefix "acct", path "mail" and flag "f": it tries "acct.mail.f", then "mail.f",
     * then "f" with a default of false.
     */
    private Boolean resolveFlag(final String path, final String flag) {

        // Try the prefixed key first.

        Boolean result = (Boolean) prefs.readSetting(
                new BooleanSetting(prefix + path + "." + flag), null);
        if (result == null) {

            // Try the key without prefix next.

            result = (Boolean) prefs.readSetting(new BooleanSetting(path + "." + flag), null);
            if (result == null) {

                // Try the generic key last.

                result = (Boolean) prefs.readSetting(new BooleanSetting(flag), false);
            }
        }
        return result;
    }

    @Override
    public Boolean isAllowedForAccount(String actionPath) {
        return resolveFlag(actionPath, "folder_settings_view.checked");
    }

    @Override
    public Boolean isAllowedForFolder(String actionPath) {
        return resolveFlag(actionPath, "folder_settings_view.enabled");
    }

    @Override
    public Boolean isAllowedForMessage(final String actionPath) {
        return resolveFlag(actionPath, "folder_settings_view.visible");

    }

    @Override
    public Boolean isAllowedForAttachment(final String actionPath) {
        return resolveFlag(actionPath, "folder_select_view.visible");
    }

}
