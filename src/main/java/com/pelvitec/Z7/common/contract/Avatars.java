/*
 * Holds the IM provider URIs for avatars and for avatarsBy. It uses plain BaseColumns rather than
 * BaseProviderColumns.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Avatars implements BaseColumns
{
	private Avatars()
	{}
	
	public static final Uri avatarsUri = Uri.parse("content://com.valrevio.Z7.provider.im/avatars");
	public static final Uri avatarsByUri = Uri.parse("content://com.valrevio.Z7.provider.im/avatarsBy");
}
