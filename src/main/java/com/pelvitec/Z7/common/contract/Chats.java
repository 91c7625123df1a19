/*
 * Holds the IM provider URIs for all chats, for chats by account and for one chat by id. The last
 * two are base paths: no account or id is appended here.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Chats implements BaseColumns
{
	private Chats()
	{}
	
	public static final Uri chatsUri = Uri.parse("content://com.valrevio.Z7.provider.im/chats");
	public static final Uri chatsByAccountUri = Uri.parse("content://com.valrevio.Z7.provider.im/chats/account");
	public static final Uri chatByIdUri = Uri.parse("content://com.valrevio.Z7.provider.im/chats/id");
}
