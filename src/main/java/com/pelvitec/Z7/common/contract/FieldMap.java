/*
 * Holds the email provider URI for the field map; the private constructor prevents instances.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;

public final class FieldMap implements FieldMapColumns
{
	private FieldMap()
	{}
	
	public static final Uri fieldMapUri = Uri.parse("content://com.valrevio.Z7.provider.email/fieldmap");
}
