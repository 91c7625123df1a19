/*
 * Handles a tap on a contact row in the expandable contact list. It fetches the child's cursor
 * from the adapter and reads two subscription statuses and a username by column index. Depending
 * on those statuses, it shows dialog 27, shows the pending-invite dialog on the ping chat account,
 * or opens a chat from the cursor. It returns true whenever a cursor was found.
 */
package com.pelvitec.Z7.app.im;

import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.pelvitec.Z7.app.ping.ui.PingUiCommons;
import com.pelvitec.Z7.shared.Z7Logger;

class ContactChildClickListener implements ExpandableListView.OnChildClickListener {
    final ContactListView contactListView;

    ContactChildClickListener(ContactListView contactListView) {
        this.contactListView = contactListView;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        boolean handled;
        ExpandableListAdapter adapter = parent.getExpandableListAdapter();
        Cursor cursor = (Cursor) adapter.getChild(groupPosition, childPosition);

        // If the adapter returns no cursor for the position, the click is logged with a new
        // exception so its stack trace is kept, and the click is reported as unhandled.
        if (cursor == null) {
            Z7Logger.warning("ContactListView", "[ContactListView.OnChildClickListener.onChildClick] cursor null!"
                    + " groupPos=" + groupPosition
                    + ", childPos=" + childPosition, new RuntimeException());
            handled = false;
        } else {
            // Columns are read by position: 4 and 5 are the two subscription statuses and 2 is the
            // username, so the child query's projection must keep this order.
            int fromSubscriptionStatus = cursor.getInt(4);
            int toSubscriptionStatus = cursor.getInt(5);
            String username = cursor.getString(2);
            // Incoming status 3 takes priority: dialog 27 is shown and no chat opens, even if the
            // outgoing status is also 3.
            if (fromSubscriptionStatus == 3) {
                if (cursor.getString(2) != null) {
                    contactListView.setStatusText(cursor.getString(2));
                }
                contactListView.activity.showDialog(27);
            } else {
                // By this point fromSubscriptionStatus is not 3, so only the outgoing status
                // decides. For example, from=1 and to=3 on the ping chat account shows the
                // pending-invite dialog, while the same values on any other account open the chat.
                if (fromSubscriptionStatus == 3 
                        || toSubscriptionStatus == 3) {
                    if (contactListView.accountId == PingUiCommons.
                                getPingChatAccountId(contactListView.getContext())) {
                        contactListView.showInvitePendingDialog(username);
                    } else {
                        contactListView.openChatFromCursor(cursor);
                    }
                } else {
                    contactListView.openChatFromCursor(cursor);
                }
            }
            handled = true;
        }
        return handled;
    }
}
