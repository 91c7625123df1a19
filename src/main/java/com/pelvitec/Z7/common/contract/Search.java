/*
 * Holds the email provider URI for search; the private constructor prevents instances.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;

public final class Search implements SearchColumns
{
	private Search()
	{}
	
	public static final Uri searchUri = Uri.parse("content://com.valrevio.Z7.provider.email/search");
}
