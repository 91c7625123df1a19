/*
 * Holds the email provider URI for service info; the private constructor prevents instances.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;

public final class ServiceInfo implements ServiceInfoColumns
{
	private ServiceInfo()
	{}

	public static final Uri serviceInfoUri = Uri.parse("content://com.valrevio.Z7.provider.email/serviceinfo");
}
