/*
 * Holds the email provider URI for dbprefs; the private constructor prevents instances.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;

public final class DbPrefs implements DbPrefsColumns
{
	private DbPrefs()
	{}
	
	public static final Uri dbPrefsUri = Uri.parse("content://com.valrevio.Z7.provider.email/dbprefs");
}
