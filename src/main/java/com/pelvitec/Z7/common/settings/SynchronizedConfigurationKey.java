/*
 * Binds a preference name to a Z7Setting, the triple of content id, context and property. It
 * converts between the stored preference entry and SettingLimits or SettingValue objects for that
 * triple. Values are translated in both directions by ANSettingsHelper, while flags and the low
 * and high limits are copied unchanged. A null name marks the key as read-only.
 */
package com.pelvitec.Z7.common.settings;

import com.pelvitec.Z7.service.settings.ANSettingsHelper;
import com.pelvitec.Z7.shared.PreferenceEntry;
import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.setting.SettingLimits;
import com.pelvitec.setting.SettingValue;

public class SynchronizedConfigurationKey {

	static final String TAG = "SynchronizedConfigurationKey";

	private final String m_name;
	private final Z7Setting m_setting;

	public static SynchronizedConfigurationKey key(String name, short contentId, int ctx, int property) {
		return new SynchronizedConfigurationKey(name, new Z7Setting(contentId, ctx, property));
	}

	public SynchronizedConfigurationKey(String name, Z7Setting setting) {
		m_name = name;
		m_setting = setting;
	}

	public boolean isReadOnly() {
		return m_name == null;
	}

	public String name() {
		return m_name;
	}

	public Z7Setting getSetting() {
		return m_setting;
	}

	public SettingLimits getLimits(Z7Preferences prefs) {
		SettingLimits ret;

		// Read-only keys and names with no stored entry both report their limits as null.
		if (m_name == null) {
			ret = null;
		} else {
			PreferenceEntry limits = prefs.getPreference(m_name);
			if (limits == null) {
				ret = null;
			} else {
				ret = new SettingLimits(m_setting.getContentId(), m_setting.getContext(), m_setting.getProperty(), limits.low, limits.high);
			}
		}
		return ret;
	}

	public SettingValue getValue(Z7Preferences prefs) {
		SettingValue ret;

		// Unlike getLimits, a missing entry here is an error rather than null, so the entry must
		// exist before this is called.
		if (!prefs.contains(m_name))	{
			throw new RuntimeException("No value found for preference key " + m_name);
		}
		PreferenceEntry pref = prefs.getPreference(m_name);
		Object value = ANSettingsHelper.createValueForZ7Settings(m_setting, m_name, pref.value);
		ret = new SettingValue(m_setting.getContentId(), m_setting.getContext(), m_setting.getProperty(), value, pref.flags);
		return ret;
	}

	public void setLimits(PreferenceEditor ed, SettingLimits o) {
		// Both limits are cast to Integer, so limits of any other type fail with
		// ClassCastException.
		ed.putZ7SettingLimits(m_name, (Integer)o.getLowLimit(), (Integer)o.getHighLimit());
	}

	public void setValue(PreferenceEditor ed, SettingValue sv) {
		Object dbval = ANSettingsHelper.createValueForPreferences(sv, sv.getValue());
		ed.putZ7SettingValue(m_name, dbval, sv.getFlags());
	}
}
