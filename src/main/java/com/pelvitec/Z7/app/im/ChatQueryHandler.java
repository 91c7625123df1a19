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
	 * Hands the finished query's cursor to the message adapter. The cursor must be non-null, since
	 * its count is logged first.
	 */
	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		ChatView.log((new StringBuilder()).append("onQueryComplete: cursor.count=").append(
				cursor.getCount()).toString());
		chatView.messageAdapter.changeCursor(cursor);
	}
}
