/*
 * Holds the IM provider URIs for contacts and for views of them: with presence, barebones,
 * chatting, blocked, by account, online and offline. It also holds a bulk contacts path and an
 * online count path. CONTENT_URI is the same object as contactsUri.
 */
package com.pelvitec.Z7.common.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Contacts implements BaseColumns
{
	private Contacts()
	{}
	
	public static final Uri contactsUri = Uri.parse("content://com.valrevio.Z7.provider.im/contacts");
	
	/** The name older callers use for contactsUri. */
	
	public static final Uri CONTENT_URI = contactsUri;
	public static final Uri contactsWithPresenceUri = Uri.parse("content://com.valrevio.Z7.provider.im/contactsWithPresence");
	public static final Uri contactsBarebonesUri = Uri.parse("content://com.valrevio.Z7.provider.im/contactsBarebone");
	public static final Uri contactsChattingUri = Uri.parse("content://com.valrevio.Z7.provider.im/contacts/chatting");
	public static final Uri contactsBlockedUri = Uri.parse("content://com.valrevio.Z7.provider.im/contacts/blocked");
	public static final Uri contactsAccountUri = Uri.parse("content://com.valrevio.Z7.provider.im/contacts/account");
	/**
	 * Parses to the same path as contactsChattingUri, so both name the same resource.
	 */
	public static final Uri contactsChattingAltUri = Uri.parse("content://com.valrevio.Z7.provider.im/contacts/chatting");
	public static final Uri contactsOnlineUri = Uri.parse("content://com.valrevio.Z7.provider.im/contacts/online");
	public static final Uri contactsOfflineUri = Uri.parse("content://com.valrevio.Z7.provider.im/contacts/offline");
	/**
	 * Sits outside the contacts path, under bulk_contacts.
	 */
	public static final Uri bulkContactsUri = Uri.parse("content://com.valrevio.Z7.provider.im/bulk_contacts");
	/**
	 * A count query on contacts online; it sits under the contacts path next to the per-state
	 * lists.
	 */
	public static final Uri onlineContactCountUri = Uri.parse("content://com.valrevio.Z7.provider.im/contacts/onlineCount");
}
