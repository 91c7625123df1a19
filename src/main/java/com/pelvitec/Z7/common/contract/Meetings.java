/*
 * Holds the email provider URI for meetings; the private constructor prevents instances.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;

public final class Meetings implements MeetingsColumns
{
	private Meetings()
	{}
	
	public static final Uri meetingsUri = Uri.parse("content://com.valrevio.Z7.provider.email/meetings");
}
