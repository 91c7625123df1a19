/*
 * Drop-down adapter for an email field. As the user types, the filter queries the contacts
 * provider for email addresses containing the typed text, sorted ascending. Each row then shows
 * the address with every occurrence of that text in bold black. The last query text is kept in a
 * field so bindView can highlight it.
 */
package com.pelvitec.Z7.app.im;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

/**
 * Autocomplete adapter over contact email addresses that highlights the
 * typed text.
 */
class EmailAutoCompleteAdapter extends ResourceCursorAdapter {
    /**
     * Only the row id and the address are queried; bindView reads the address as column 1 because
     * of this order.
     */
    private static final String[] PROJECTION = new String[] {
            BaseColumns._ID, Email.DATA };

    private ContentResolver resolver;

    private Context context;

    /**
     * Written by runQueryOnBackgroundThread and read by bindView; null or empty means no
     * highlighting.
     */
    private CharSequence constraint;

    public EmailAutoCompleteAdapter(Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line, null);
        this.context = context;
        resolver = context.getContentResolver();
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // The address itself is what the field receives when a suggestion is picked.
        return getEmailAddress(cursor);
    }

    public final String getEmailAddress(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Email.DATA));
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        TextView textView = (TextView) view;
        // The SPANNABLE buffer type is what allows the spans below to be set on the displayed
        // text.
        textView.setText(cursor.getString(cursor.getColumnIndex(Email.DATA)),
                TextView.BufferType.SPANNABLE);
        boolean cont = true;

        Spannable str = (Spannable) textView.getText();
        int lastIdx = 0;
        int matchIdx = 0;
        String data = cursor.getString(1);
        CharSequence match = null;
        int length = 0;
        if (constraint != null) {
            match = constraint.toString();
            length = constraint.length();
        }

        // Each pass searches from the end of the previous match. For data abcab and constraint ab,
        // spans go on 0 to 2 and 3 to 5, and the loop ends when indexOf returns -1.
        while (cont && !TextUtils.isEmpty(match)) {
            matchIdx = data.indexOf((String) match, lastIdx);
            lastIdx = matchIdx + length;
            if (matchIdx >= 0) {
                StyleSpan bold = new StyleSpan(Typeface.BOLD);
                str.setSpan(bold, matchIdx, lastIdx,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ForegroundColorSpan fcs = new ForegroundColorSpan(this.context.getResources().getColor(
                        android.R.color.black));
                str.setSpan(fcs, matchIdx, lastIdx,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                cont = false;
            }
        }
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence s) {
        constraint = s;
        StringBuilder where = null;
        if (constraint != null) {
            // The typed text is wrapped in % wildcards, so it matches anywhere in the address.
            // sqlEscapeString quotes it and doubles single quotes.
            String filter = DatabaseUtils.sqlEscapeString("%" + s.toString() + "%");
            where = new StringBuilder();
            where.append(Email.DATA).append(" LIKE ").append(filter);
        }
        // A null constraint queries every address; both paths sort by address ascending.
        if (where != null) {
            return resolver.query(Email.CONTENT_URI, PROJECTION, where.toString(), null,
                    Email.DATA + " ASC");
        } else {
            return resolver.query(Email.CONTENT_URI, PROJECTION, null, null, Email.DATA + " ASC");
        }
    }
}
