/*
 * Holds the IM provider URIs for messages and builds the URI for one chat's messages for an
 * account.
 */
package com.pelvitec.Z7.common.contract;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public final class Messages implements BaseColumns
{
	private Messages()
	{}
	
	public static final Uri messagesUri = Uri.parse("content://com.valrevio.Z7.provider.im/messages");
	public static final Uri messagesByUri = Uri.parse("content://com.valrevio.Z7.provider.im/messagesBy");
	
	/**
	 * Appends the chat id and then the account id as path segments: chatID 7 and accountID "a1"
	 * give ".../messagesBy/7/a1".
	 */
	public static final Uri buildMessageUri(int chatID, String accountID)
	{
		Uri.Builder builder = Messages.messagesByUri.buildUpon();
		ContentUris.appendId(builder, chatID);
		builder.appendPath(accountID);
		return builder.build();
	}
}
