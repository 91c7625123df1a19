/*
 * Holds the IM provider URI for the blocked list; the private constructor prevents instances.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public final class BlockedList implements BaseColumns
{
	private BlockedList()
	{}
	
	public static final Uri blockedListUri = Uri.parse("content://com.valrevio.Z7.provider.im/blockedList");
}
