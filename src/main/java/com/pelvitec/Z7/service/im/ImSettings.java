/*
 * Reads two IM options from a ConfigStore under fixed setting keys: whether avatars are loaded
 * (default false) and the default roster group name (default "buddies").
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.common.config.BooleanSetting;
import com.pelvitec.Z7.common.config.ConfigStore;
import com.pelvitec.Z7.common.config.PreferenceSetting;
import com.pelvitec.Z7.common.config.StringSetting;

public class ImSettings {

    private final static PreferenceSetting LOAD_AVATARS_KEY = new BooleanSetting("im_load_avatars");

    private final static PreferenceSetting GROUP_NAME_KEY = new StringSetting("default_group_name");

    private final ConfigStore settings;

    public ImSettings(ConfigStore settings) {
        this.settings = settings;
    }

    public boolean isLoadAvatarsEnabled() {
        // The result is cast and unboxed to boolean, so this expects readSetting to return a
        // non-null Boolean.
        return (Boolean) settings.readSetting(LOAD_AVATARS_KEY, false);
    }

    public String getDefaultGroupName() {
        return (String) settings.readSetting(GROUP_NAME_KEY, "buddies");
    }
}
