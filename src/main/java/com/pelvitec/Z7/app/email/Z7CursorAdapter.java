package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

/**
 * A list adapter over the cursor that a CursorSource loads. The first cursor is loaded at once;
 * when the data behind it changes, the source is queried again in the background
 * (CursorQueryTask), one query at a time, and the new cursor replaces the old one.
 */
public abstract class Z7CursorAdapter extends BaseAdapter implements Filterable {

	protected Context context;
	protected Cursor cursor;
	/** Whether cursor holds usable rows (CursorDataObserver keeps it). */
	boolean dataValid;
	CursorSource cursorSource;
	/** A background query runs; another change only marks queryPending. */
	boolean queryRunning;
	boolean queryPending;
	private int rowIdColumn = -1;
	private final CursorDataObserver dataSetObserver = new CursorDataObserver(this);
	private final ContentObserver changeObserver = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			onDataChanged();
		}
	};
	private CursorFilter filter;

	/**
	 * Shows the first cursor that the source loads. Like CursorAdapter's constructor, this takes
	 * the cursor without calling the overridable swapCursor, whose overrides use their own fields,
	 * which are set only after this constructor.
	 */
	public Z7CursorAdapter(Context context, CursorSource source) {
		this.context = context;
		cursorSource = source;
		attach(source != null ? source.load() : null);
	}

	/** Makes source the adapter's cursor source and shows the cursor it loads. */
	public void setCursor(CursorSource source) {
		Cursor newCursor = source != null ? source.load() : null;
		queryPending = false;
		changeCursor(newCursor);
		cursorSource = source;
	}

	public Cursor getCursor() {
		return cursor;
	}

	/** Shows newCursor; the old one is released to its source and closed. */
	public void changeCursor(Cursor newCursor) {
		Cursor old = cursor;
		if (old == newCursor) {
			return;
		}
		swapCursor(newCursor);
		if (old != null) {
			if (cursorSource != null) {
				cursorSource.release(old);
			}
			old.close();
		}
	}

	/** Shows newCursor without closing the old one. */
	public void swapCursor(Cursor newCursor) {
		if (cursor == newCursor) {
			return;
		}
		attach(newCursor);
	}

	private void attach(Cursor newCursor) {
		Cursor old = cursor;
		if (old != null) {
			old.unregisterContentObserver(changeObserver);
			old.unregisterDataSetObserver(dataSetObserver);
		}
		cursor = newCursor;
		if (newCursor != null) {
			newCursor.registerContentObserver(changeObserver);
			newCursor.registerDataSetObserver(dataSetObserver);
			rowIdColumn = newCursor.getColumnIndex("_id");
			dataValid = true;
			notifyDataSetChanged();
		} else {
			rowIdColumn = -1;
			dataValid = false;
			notifyDataSetInvalidated();
		}
	}

	/** The data behind the cursor changed: query the source again in the background. */
	protected void onDataChanged() {
		if (cursorSource == null) {
			return;
		}
		if (queryRunning) {
			queryPending = true;
		} else {
			queryRunning = true;
			new CursorQueryTask(this).execute(cursorSource);
		}
	}

	@Override
	public int getCount() {
		return (dataValid && cursor != null) ? cursor.getCount() : 0;
	}

	/** The cursor, moved to the position. */
	@Override
	public Object getItem(int position) {
		if (dataValid && cursor != null && cursor.moveToPosition(position)) {
			return cursor;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		if (dataValid && cursor != null && rowIdColumn >= 0 && cursor.moveToPosition(position)) {
			return cursor.getLong(rowIdColumn);
		}
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!dataValid) {
			throw new IllegalStateException("this should only be called when the cursor is valid");
		}
		if (!cursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}
		View v = convertView != null ? convertView : newView(context, cursor, parent);
		bindView(v, context, cursor);
		return v;
	}

	public abstract View newView(Context context, Cursor cursor, ViewGroup parent);

	public abstract void bindView(View view, Context context, Cursor cursor);

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new CursorFilter(this, this);
		}
		return filter;
	}

	public CharSequence convertToString(Cursor c) {
		return c == null ? "" : c.toString();
	}

	/** The cursor for a filter constraint; the adapter's own cursor unless a subclass filters. */
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		return cursor;
	}
}
