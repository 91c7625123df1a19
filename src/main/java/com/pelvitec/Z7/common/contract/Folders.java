package com.pelvitec.Z7.common.contract;

import android.net.Uri;

/**
 * Holds the folders URI of the email provider. The private constructor prevents instantiation.
 */
public final class Folders implements FoldersColumns
{
	private Folders()
	{}
	
	public static final Uri foldersUri = Uri.parse("content://com.valrevio.Z7.provider.email/folders");
	
	/** The name older callers use for foldersUri. */
	
	public static final Uri CONTENT_URI = foldersUri;
}
