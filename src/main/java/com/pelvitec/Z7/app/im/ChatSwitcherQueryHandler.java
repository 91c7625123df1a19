/*
 * Receives the switcher's background query results. It records each needed column index on the
 * switcher, marks it loaded and reloads it, then passes the cursor to the CursorCallback given as
 * the query cookie. Whichever callback receives the cursor must close it. With no callback, or if
 * anything up to and including the callback throws, the finally block closes the cursor here.
 */
package com.pelvitec.Z7.app.im;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

class ChatSwitcherQueryHandler extends AsyncQueryHandler {

    final ChatSwitcher switcher;

    ChatSwitcherQueryHandler(ChatSwitcher switcher, ContentResolver cr) {
        super(cr);

        this.switcher = switcher;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

        try {
            if (cursor != null) {
                // getColumnIndexOrThrow throws IllegalArgumentException when the projection lacks
                // a column, so loaded, reload and the callback are all skipped.
                switcher.idColumn = cursor.getColumnIndexOrThrow("_id");
                switcher.accountColumn = cursor.getColumnIndexOrThrow("account");
                switcher.usernameColumn = cursor.getColumnIndexOrThrow("username");
                switcher.nicknameColumn = cursor.getColumnIndexOrThrow("nickname");
                switcher.modeColumn = cursor.getColumnIndexOrThrow("mode");
                switcher.lastUnreadColumn = cursor.getColumnIndexOrThrow("last_unread_message");
                switcher.avatarsColumn = cursor.getColumnIndexOrThrow("avatars_data");
                switcher.shortcutColumn = cursor.getColumnIndexOrThrow("shortcut");
                switcher.lastMessageDateColumn = cursor.getColumnIndexOrThrow("last_message_date");
                switcher.groupchatColumn = cursor.getColumnIndexOrThrow("groupchat");
            }

            // Set even for a null cursor and before reload, so the rebuild sees that a query has
            // returned and the dialog can show its empty view.
            switcher.loaded = true;

            switcher.reload();

            // The cookie must be null or a CursorCallback; anything else throws
            // ClassCastException.
            CursorCallback callback = (CursorCallback) cookie;
            if (callback != null) {
                callback.onCursor(cursor);
                // the callback now owns the cursor
                cursor = null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        super.onUpdateComplete(token, cookie, result);
    }
}
