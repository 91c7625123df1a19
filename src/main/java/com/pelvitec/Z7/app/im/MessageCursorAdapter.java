/*
 * Binds message-history cursor rows to MessageView items for the chat list and tracks the list's
 * scroll state. Column indices are cached whenever a cursor arrives, so bindView reads fields by
 * index. Each row is drawn as outgoing, failed, incoming or presence according to its type. While
 * the list is flinging, rows are bound with a flinging flag and without bubble styling. When the
 * fling ends, the adapter either requeries through ChatView (if setPendingRefresh deferred a
 * refresh) or just redraws.
 */
package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import com.valrevio.Z7.R;

import java.util.Date;

class MessageCursorAdapter extends CursorAdapter implements AbsListView.OnScrollListener {
	final ChatView chatView;
	private Activity activity;
	private LayoutInflater inflater;
	private MessageViewStyler styler;
	private int typeColumn;
	private int bodyColumn;
	private int dateColumn;
	private int errCodeColumn;
	private int scrollState;
	private boolean pendingRefresh;

	/**
	 * Throws if the cursor lacks any of the four columns; bindView then reuses these indices for
	 * every row.
	 */
	private void cacheColumnIndices(Cursor c) {
		bodyColumn = c.getColumnIndexOrThrow("body");
		dateColumn = c.getColumnIndexOrThrow("date");
		typeColumn = c.getColumnIndexOrThrow("type");
		errCodeColumn = c.getColumnIndexOrThrow("err_code");
	}

	public MessageCursorAdapter(ChatView chatView, Activity activity, Cursor cursor) {
		super(activity, cursor, false);
		this.chatView = chatView;
		this.activity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		styler = new MessageViewStyler(chatView, activity);
		if (cursor != null)
			cacheColumnIndices(cursor);
	}

	@Override
	public void changeCursor(Cursor cursor) {
		Cursor oldCursor = getCursor();
		super.changeCursor(cursor);
		if (cursor != null)
			cacheColumnIndices(cursor);
		// super.changeCursor has already closed the old cursor; it is also removed from the
		// activity's managed cursors so the activity will not requery or close it again.
		if (oldCursor != null && activity != null)
			activity.stopManagingCursor(oldCursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.im_new_message_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		MessageView messageView = (MessageView) view;
		int type = cursor.getInt(typeColumn);
		long date = cursor.getLong(dateColumn);
		boolean isNetworkConnected = true;
		String account = chatView.username;
		String body = cursor.getString(bodyColumn);
		Date sentDate = null;
		if (isNetworkConnected)
			sentDate = new Date(date);
		int position = cursor.getPosition();
		switch (type) {
		case 0:
		case 8:
			// Types 0 and 8 share the outgoing path. A non-zero err_code shows a send failure
			// instead of the body. In delete mode a row mirrors its checked state in the list.
			int err_code = cursor.getInt(errCodeColumn);
			if (err_code != 0) {
				messageView.setSendFailed(err_code);
			} else {
				messageView.setOutgoingMessage(body, sentDate, chatView.linkifier, isFlinging());
				if (chatView.deleteMode)
					messageView.setMarked(chatView.historyList.isItemChecked(position));
			}
			break;
		case 1:
			messageView.setIncomingMessage(null, body, sentDate, chatView.linkifier, isFlinging());
			break;
		default:
			messageView.setPresence(account, type, isFlinging());
			break;
		}
		if (!isFlinging())
			styler.applyBubbleStyle(messageView, account, type);
		// Binding the final cursor row is reported to ChatView through onLastMessageBound.
		if (cursor.getPosition() == cursor.getCount() - 1) {
			if (!isNetworkConnected)
				chatView.scheduleRequeryDelayed(60000L);
			else
				chatView.onLastMessageBound();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int previousScrollState = this.scrollState;
		this.scrollState = scrollState;
		// Acts only when leaving state 2, SCROLL_STATE_FLING; rows bound mid-fling skipped bubble
		// styling, so they are redrawn or the data is requeried.
		if (previousScrollState == 2) {
			if (pendingRefresh)
				chatView.requeryOrRefresh();
			else
				notifyDataSetChanged();
		}
	}

	boolean isFlinging() {
		return scrollState == 2;
	}

	void setPendingRefresh(boolean pending) {
		pendingRefresh = pending;
	}
}
