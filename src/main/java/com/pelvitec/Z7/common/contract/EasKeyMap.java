package com.pelvitec.Z7.common.contract;

import android.net.Uri;

/**
 * Holds the easkeymap URI of the email provider. The private constructor prevents instantiation.
 */
public final class EasKeyMap implements EasKeyMapColumns
{
	private EasKeyMap()
	{}
	
	public static final Uri easKeyMapUri = Uri.parse("content://com.valrevio.Z7.provider.email/easkeymap");
	
	/** The name older callers use for easKeyMapUri. */
	
	public static final Uri CONTENT_URI = easKeyMapUri;
}
