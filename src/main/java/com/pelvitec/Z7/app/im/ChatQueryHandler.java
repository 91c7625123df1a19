package com.pelvitec.Z7.app.im;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;

final class ChatQueryHandler extends AsyncQueryHandler {
	final ChatView chatView;

	public ChatQueryHandler(ChatView chatView, Context context) {
		super(context.getContentResolver());
		this.chatView = chatView;
	}

	/**
	 * Hands the finished query's cursor to the message adapter. The cursor may be null if the
	 * query failed.
	 */
	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		ChatView.log((new StringBuilder()).append("onQueryComplete: cursor.count=").append(
				cursor == null ? "null" : String.valueOf(cursor.getCount())).toString());
		chatView.messageAdapter.changeCursor(cursor);
	}
}
