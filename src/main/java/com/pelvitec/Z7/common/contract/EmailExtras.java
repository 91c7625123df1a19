/*
 * Holds the email provider URI for email extras; the private constructor prevents instances.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;

public final class EmailExtras implements EmailExtrasColumns
{
	private EmailExtras()
	{}
	
	public static final Uri emailExtrasUri = Uri.parse("content://com.valrevio.Z7.provider.email/emailextras");
}
