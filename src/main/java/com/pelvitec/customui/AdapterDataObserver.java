/*
 * Keeps a Z7AdapterView's item counts, selection and layout in step with its adapter's change and
 * invalidation callbacks.
 */
package com.pelvitec.customui;

import android.database.DataSetObserver;
import android.os.Parcelable;

class AdapterDataObserver extends DataSetObserver {

	private Parcelable savedState = null;
	final Z7AdapterView view;

	AdapterDataObserver(final Z7AdapterView view) {
		super();
		this.view = view;
	}

	@Override
	public void onChanged() {
		view.dataChanged = true;
		view.oldItemCount = view.itemCount;
		view.itemCount = view.getAdapter().getCount();
		// Saved state is restored only with stable ids, and only when the list goes from empty to
		// non-empty. In every other case the current position is kept through saveSyncState.
		if (view.getAdapter().hasStableIds() && (savedState != null) && (view.oldItemCount == 0) && (view.itemCount > 0)) {
			view.onRestoreInstanceState(savedState);
			savedState = null;
		} else {
			view.saveSyncState();
		}
		view.refreshAfterDataChange();
		view.requestLayout();
	}

	@Override
	public void onInvalidated() {
		view.dataChanged = true;
		// Row ids mean something after a refill only with stable ids, so only then is state kept
		// for the next onChanged.
		if (view.getAdapter().hasStableIds()) {
			savedState = view.onSaveInstanceState();
		}
		view.oldItemCount = view.itemCount;
		view.itemCount = 0;
		view.pendingPosition = -1;
		view.pendingRowId = Long.MIN_VALUE;
		view.selectedPosition = -1;
		view.selectedRowId = Long.MIN_VALUE;
		view.needSync = false;
		view.onSelectionReset();
		view.refreshAfterDataChange();
		view.requestLayout();
	}
}
