/*
 * Cursor adapter for the chat list: each row is inflated from the contact view layout, then filled
 * from the current cursor row.
 */
package com.pelvitec.Z7.app.im;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.valrevio.Z7.R;

/**
 * Cursor adapter class for chat list at IM landing page.
 */
class AllChatsCursorAdapter extends CursorAdapter {
    final AllChatsActivity activity;

    AllChatsCursorAdapter(AllChatsActivity activity, final Context context, final Cursor cursor) {
        super(context, cursor);

        this.activity = activity;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        // Passing false for attachToRoot lets the list attach the row itself.
        return activity.layoutInflater
                .inflate(R.layout.im_contact_view, parent, false);
    }

    /**
     * The row gets the activity's flinging state along with the cursor. The cast assumes the
     * layout's root is a ContactView.
     */
    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        ((ContactView) view).bind(cursor, null, activity.isFlinging());
    }
}
