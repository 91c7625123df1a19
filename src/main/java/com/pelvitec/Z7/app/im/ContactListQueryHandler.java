/*
 * Receives asynchronous query results and routes each cursor into the contact tree adapter by
 * token. Token -1 is the group list, -2 the ping group and -3 the online group. Any other token is
 * matched against group ids to set that group's children. Every branch that hands the cursor over
 * sets the local variable to null, so the finally block closes only cursors nobody took.
 */
package com.pelvitec.Z7.app.im;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;

final class ContactListQueryHandler extends AsyncQueryHandler {
    final ContactListTreeAdapter adapter;
    public ContactListQueryHandler(ContactListTreeAdapter a, Context context) {
        super(context.getContentResolver());
        adapter = a;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor c) {
        ContactListTreeAdapter.log("onQueryComplete:token=" + token);

        try {
            if (token == -1) {
                ContactListTreeAdapter.log("onQueryComplete: contacts lists count " + c.getCount());
                // When the query finishes, the result is sent to UI thread and handled here
                adapter.groupsLoaded = true;
                adapter.cursorAdapter.setGroupCursor(c);
                c = null;
            } else if(token == -2) {
                adapter.setPingGroupCursor(c);
                c = null;
                adapter.notifyDataSetChanged();
            } else if(token == -3) {
                adapter.setOnlineGroupCursor(c);
                c = null;
                adapter.notifyDataSetChanged();
            } else {
                // Any other token is treated as a group id. For example, token 12 fills the
                // children of the group whose id is 12; if no group matches, the loop ends and the
                // cursor is closed in finally.
                int groupCount = adapter.cursorAdapter.getGroupCount();
                for (int i = 0; i < groupCount; ++i) {
                    if (adapter.cursorAdapter.getGroupId(i) == token) {
                        adapter.cursorAdapter.setChildrenCursor(i, c);
                        c = null;
                        return;
                    }
                }
            }
        } finally {
            // This also closes the cursor if a branch throws before ownership passed to the
            // adapter.
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        // A finished delete needs no adapter work, so only the token is logged.
        ContactListTreeAdapter.log("onQueryComplete:token=" + token);
    }
}
