package com.pelvitec.Z7.app.email;

import android.database.DataSetObserver;

/**
 * Mirrors cursor notifications onto the adapter's dataValid flag and its observers.
 */
class CursorDataObserver extends DataSetObserver {
	final Z7CursorAdapter adapter;
	
	
	CursorDataObserver(Z7CursorAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * This method is called when the entire data set has changed, most likely through a call to {@link android.database.Cursor#requery()} on a {@link android.database.Cursor}.
	 */
	@Override
	public void onChanged() {
		adapter.dataValid = true;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onInvalidated() {
		// Data stays marked unusable until the next onChanged.
		adapter.dataValid = false;
		adapter.notifyDataSetInvalidated();
	}
}
