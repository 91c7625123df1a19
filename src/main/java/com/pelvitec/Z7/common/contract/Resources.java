/*
 * Holds the email provider URI for resources; the private constructor prevents instances.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;

public final class Resources implements ResourcesColumns
{
	private Resources()
	{}
	
	public static final Uri resourcesUri = Uri.parse("content://com.valrevio.Z7.provider.email/resources");
}
