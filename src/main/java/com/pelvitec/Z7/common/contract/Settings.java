/*
 * Holds the email provider URI for settings; the private constructor prevents instances.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;

public final class Settings implements SettingsColumns
{
	private Settings()
	{}
	
	public static final Uri settingsUri = Uri.parse("content://com.valrevio.Z7.provider.email/settings");
}
