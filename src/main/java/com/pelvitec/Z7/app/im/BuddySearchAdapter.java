/*
 * Adapts a cursor of buddy search results into contact rows: each row is inflated from the layout
 * inflater held by the owning BuddySearchResults. It is then bound with its status, passing
 * whether the results list is currently flinging.
 */
package com.pelvitec.Z7.app.im;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.valrevio.Z7.R;

class BuddySearchAdapter extends CursorAdapter {

    final BuddySearchResults results;

    BuddySearchAdapter(BuddySearchResults results,
                       Context context, Cursor c) {
        super(context, c);
        this.results = results;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates without attaching to parent, because the list view attaches the returned row
        // itself.
        return results.inflater.inflate(
                R.layout.im_contact_view, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ((ContactView) view)
                .bindWithStatus(cursor, null, false, results.isFlinging());
    }
}
