/*
 * Holds the IM provider URIs for contact lists and for contact lists by account, which is a base
 * path with no account appended here.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ContactLists implements BaseColumns
{
	private ContactLists()
	{}
	
	public static final Uri contactListsUri = Uri.parse("content://com.valrevio.Z7.provider.im/contactLists");
	public static final Uri contactListsByAccountUri = Uri.parse("content://com.valrevio.Z7.provider.im/contactLists/account");
}
