/*
 * Holds detached child views of a Z7AbsSpinner by position so they can be taken back once.
 */
package com.pelvitec.customui;

import android.util.SparseArray;
import android.view.View;

class ViewRecycler {
    private SparseArray views;
    final Z7AbsSpinner owner;

    ViewRecycler(final Z7AbsSpinner owner) {
        super();
        this.owner = owner;
        this.views = new SparseArray();
    }

    public void putView(final int pos, final View view) {
        this.views.put(pos, view);
    }

    /**
     * A view can be taken once: it is removed from the map, and a second call for the same
     * position returns null.
     */
    View takeView(final int pos) {
        final View v = (View)this.views.get(pos);
        if (v != null) {
            this.views.delete(pos);
        }
        return v;
    }

    /**
     * Passes each stored non-null view to the owner's removeDetachedView, then empties the map.
     */
    void clearViews() {
        final SparseArray views = this.views;
        for (int i = views.size(), n = 0; n < i; ++n) {
            final View v = (View)views.valueAt(n);
            if (v != null) {
                this.owner.removeDetachedView(v, true);
            }
        }
        views.clear();
    }
}
