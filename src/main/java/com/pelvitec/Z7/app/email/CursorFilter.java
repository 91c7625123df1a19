package com.pelvitec.Z7.app.email;

import android.database.Cursor;
import android.widget.Filter;

/**
 * Filter that delegates querying and string conversion to the source adapter.
 */
class CursorFilter extends Filter {
	final Z7CursorAdapter adapter;
	Z7CursorAdapter source;

	CursorFilter(Z7CursorAdapter adapter, Z7CursorAdapter source) {
		this.adapter = adapter;
		this.source = source;
	}


	/**
	 * Converts a result cursor into a CharSequence using the source adapter.
	 */
	@Override
	public CharSequence convertResultToString(Object result) {
		return source.convertToString((Cursor)result);
	}

	/**
	 * Runs the source adapter's query for the constraint and wraps the resulting cursor.
	 */
	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		Cursor cursor = source.runQueryOnBackgroundThread(constraint);

		FilterResults res = new FilterResults();
		// A null cursor counts as zero results, and publishResults then keeps the current cursor.
		if(cursor != null) {
			res.count = cursor.getCount();
			res.values = cursor;
		}
		else {
			res.count = 0;
			res.values = null;
		}
		return res;
	}

	/**
	 * Hands a new result cursor to the source adapter.
	 */
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		Cursor currentCursor = source.getCursor();
		// Getting the same cursor back skips changeCursor.
		if(results.values != null && results.values != currentCursor) {
			source.changeCursor((Cursor)results.values);
		}
	}
}
