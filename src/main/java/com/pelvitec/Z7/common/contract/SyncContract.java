/*
 * Holds the email provider URI for sync; the private constructor prevents instances.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;

public final class SyncContract implements SyncColumns
{
	private SyncContract()
	{}
	
	public static final Uri syncUri = Uri.parse("content://com.valrevio.Z7.provider.email/sync");
}
