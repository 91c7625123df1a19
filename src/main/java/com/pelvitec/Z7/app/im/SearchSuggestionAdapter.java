package com.pelvitec.Z7.app.im;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.common.contract.Contacts;
import com.valrevio.Z7.R;

/**
 * Suggestions under the buddy search field: the IM contacts whose nickname or user name starts
 * with the typed text, each with its presence. Columns as ContactListView.contactProjection.
 */
class SearchSuggestionAdapter extends ResourceCursorAdapter {
    final ContactListView owner;
    private final Context context;

    SearchSuggestionAdapter(ContactListView owner, Context context, int layout, Cursor cursor) {
        super(context, layout, cursor, true);
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String nickname = cursor.getString(1);
        ((TextView) view.findViewById(R.id.im_search_item_name))
                .setText(nickname != null && nickname.length() > 0 ? nickname : cursor.getString(0));
        ((ImageView) view.findViewById(R.id.im_search_item_presence))
                .setImageResource(PresenceHelper.getPresenceIcon(cursor.getInt(2)));
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        String nickname = cursor.getString(1);
        return nickname != null && nickname.length() > 0 ? nickname : cursor.getString(0);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        String prefix = constraint == null ? "" : constraint.toString();
        return context.getContentResolver().query(Contacts.contactsUri, ContactListView.contactProjection,
                "nickname LIKE ? OR username LIKE ?", new String[] { prefix + "%", prefix + "%" },
                "nickname COLLATE UNICODE ASC");
    }
}
