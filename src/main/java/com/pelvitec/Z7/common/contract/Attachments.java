/*
 * Holds the email provider URI for attachments; the private constructor prevents instances.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;

public final class Attachments implements AttachmentsColumns
{
	private Attachments()
	{}
	
	public static final Uri attachmentsUri = Uri.parse("content://com.valrevio.Z7.provider.email/attachments");
}
