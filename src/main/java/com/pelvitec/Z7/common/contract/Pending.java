/*
 * Holds the email provider URI for pending items; the private constructor prevents instances.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;

public final class Pending implements PendingColumns
{
	private Pending()
	{}
	
	public static final Uri pendingUri = Uri.parse("content://com.valrevio.Z7.provider.email/pending");
}
