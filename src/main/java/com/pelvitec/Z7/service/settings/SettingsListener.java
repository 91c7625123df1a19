/*
 * Receives the previous and the new setting for each change that SettingsStorageHandler commits.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.setting.Setting;

public interface SettingsListener {
    abstract void onSettingChanged(Setting prev, Setting next);
}
