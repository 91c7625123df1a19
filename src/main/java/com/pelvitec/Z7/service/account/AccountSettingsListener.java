package com.pelvitec.Z7.service.account;

import com.pelvitec.Z7.service.settings.SettingsListener;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.setting.Setting;
import com.pelvitec.setting.SettingValue;

/**
 * Listens to changes in account settings and updates
 * the account's e-mail address when it changes.
 */
class AccountSettingsListener implements SettingsListener
{
	/** The account this listener is associated with */
	final Z7Account account;
	
	/**
	 * Creates a new instance of AccountSettingsListener.
	 * @param account The account this listener is associated with
	 */
	AccountSettingsListener(Z7Account account)
	{
		this.account = account;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSettingChanged(Setting oldSetting, Setting newSetting)
	{
		Z7Logger.finest("Z7Account", "settingChanged. old:" + oldSetting + ", new:" + newSetting);
		// Only property 3 of a SettingValue is treated as the e-mail address. Anything else is
		// ignored, and a value that is not a String throws ClassCastException.
		if (newSetting instanceof SettingValue && newSetting.getProperty() == 3)
		{
			SettingValue sv = (SettingValue) newSetting;
			String email = (String) sv.getValue();
			account.setEmail(email);
		}
	}
}
