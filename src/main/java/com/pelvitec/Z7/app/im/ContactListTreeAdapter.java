package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CursorTreeAdapter;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.ping.ui.PingUiCommons;
import com.pelvitec.Z7.common.contract.ContactLists;
import com.pelvitec.Z7.common.contract.Contacts;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * The expandable contact list of one IM account. Two fixed groups come first: the online contacts
 * and, for the Ping chat account, the contacts whose invitation is pending. The account's contact
 * lists follow, each one's contacts loaded when the list asks for its children. All queries run
 * through ContactListQueryHandler (tokens -1, -2, -3 and the list id).
 */
public class ContactListTreeAdapter extends BaseExpandableListAdapter implements AbsListView.OnScrollListener {

    private static final String TAG = "ContactListTreeAdapter";
    private static final String[] groupProjection = new String[] { "_id", "name" };
    private static final String CONTACT_ORDER = "presence.mode=0,presence.mode=7,presence.mode asc, nickname COLLATE UNICODE ASC";
    private static final String PENDING_SELECTION = "(fromSubscriptionStatus=3 OR toSubscriptionStatus=3)";

    final Activity activity;
    final int accountId;
    private final boolean isContactList;
    private final LayoutInflater inflater;
    private final ContactListQueryHandler queryHandler;
    final ContactListsAdapter cursorAdapter;

    boolean groupsLoaded = false;
    private Cursor pingGroupCursor;
    private Cursor onlineGroupCursor;
    private boolean connected = true;
    private boolean avatarsEnabled = false;
    private boolean scrolling = false;

    public ContactListTreeAdapter(boolean isContactList, Activity activity, int accountId) {
        this.isContactList = isContactList;
        this.activity = activity;
        this.accountId = accountId;
        inflater = LayoutInflater.from(activity);
        queryHandler = new ContactListQueryHandler(this, activity);
        cursorAdapter = new ContactListsAdapter(activity);
        cursorAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    static void log(String msg) {
        Z7Logger.finest(TAG, msg);
    }

    public void setAvatarsEnabled(boolean enabled) {
        avatarsEnabled = enabled;
    }

    /**
     * A disconnected list keeps its rows but shows no one online.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
        notifyDataSetChanged();
    }

    public void refresh() {
        requeryGroups();
        requeryPingGroup();
        requeryOnlineGroup();
    }

    public void requeryGroups() {
        queryHandler.cancelOperation(-1);
        queryHandler.startQuery(-1, null, ContentUris.withAppendedId(ContactLists.contactListsByAccountUri, accountId),
                groupProjection, null, null, "name ASC");
    }

    public void requeryPingGroup() {
        // Only the Ping chat account has the group of pending invitations.
        if (accountId != PingUiCommons.getPingChatAccountId(activity)) {
            return;
        }
        queryHandler.cancelOperation(-2);
        queryHandler.startQuery(-2, null, ContentUris.withAppendedId(Contacts.contactsAccountUri, accountId),
                ContactView.projection, PENDING_SELECTION, null, CONTACT_ORDER);
    }

    public void requeryOnlineGroup() {
        queryHandler.cancelOperation(-3);
        queryHandler.startQuery(-3, null, ContentUris.withAppendedId(Contacts.contactsOnlineUri, accountId),
                ContactView.projection, null, null, CONTACT_ORDER);
    }

    void setPingGroupCursor(Cursor c) {
        if (pingGroupCursor != null && pingGroupCursor != c) {
            pingGroupCursor.close();
        }
        pingGroupCursor = c;
    }

    void setOnlineGroupCursor(Cursor c) {
        if (onlineGroupCursor != null && onlineGroupCursor != c) {
            onlineGroupCursor.close();
        }
        onlineGroupCursor = c;
    }

    /**
     * Every group position, fixed groups included.
     */
    public int[] getGroupPositions() {
        int[] positions = new int[getGroupCount()];
        for (int i = 0; i < positions.length; ++i) {
            positions[i] = i;
        }
        return positions;
    }

    private Cursor onlineCursor() {
        return connected ? onlineGroupCursor : null;
    }

    private Cursor pingCursor() {
        return (pingGroupCursor != null && pingGroupCursor.getCount() > 0) ? pingGroupCursor : null;
    }

    private int fixedGroupCount() {
        return (onlineCursor() != null ? 1 : 0) + (pingCursor() != null ? 1 : 0);
    }

    /**
     * The cursor of a fixed group, or null when the position belongs to a contact list.
     */
    private Cursor fixedGroup(int groupPosition) {
        Cursor online = onlineCursor();
        if (online != null) {
            if (groupPosition == 0) {
                return online;
            }
            --groupPosition;
        }
        Cursor ping = pingCursor();
        return (ping != null && groupPosition == 0) ? ping : null;
    }

    private int listPosition(int groupPosition) {
        return groupPosition - fixedGroupCount();
    }

    @Override
    public int getGroupCount() {
        return fixedGroupCount() + cursorAdapter.getGroupCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Cursor fixed = fixedGroup(groupPosition);
        return fixed != null ? fixed.getCount() : cursorAdapter.getChildrenCount(listPosition(groupPosition));
    }

    @Override
    public Object getGroup(int groupPosition) {
        Cursor fixed = fixedGroup(groupPosition);
        return fixed != null ? fixed : cursorAdapter.getGroup(listPosition(groupPosition));
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Cursor fixed = fixedGroup(groupPosition);
        if (fixed == null) {
            return cursorAdapter.getChild(listPosition(groupPosition), childPosition);
        }
        return fixed.moveToPosition(childPosition) ? fixed : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return fixedGroup(groupPosition) != null ? -1 - groupPosition : cursorAdapter.getGroupId(listPosition(groupPosition));
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Cursor c = (Cursor) getChild(groupPosition, childPosition);
        return c != null ? c.getLong(0) : 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Cursor fixed = fixedGroup(groupPosition);
        if (fixed == null) {
            return cursorAdapter.getGroupView(listPosition(groupPosition), isExpanded, convertView, parent);
        }
        View view = convertView != null ? convertView : newGroupView(parent);
        int label = fixed == onlineCursor() ? R.string.im_group_online : R.string.im_group_pending;
        bindGroupLabel(view, activity.getString(label), fixed.getCount());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Cursor fixed = fixedGroup(groupPosition);
        if (fixed == null) {
            return cursorAdapter.getChildView(listPosition(groupPosition), childPosition, isLastChild, convertView, parent);
        }
        View view = convertView != null ? convertView : newChildView(parent);
        if (fixed.moveToPosition(childPosition)) {
            ((ContactView) view).bindWithStatus(fixed, null, false, isContactList);
        }
        return view;
    }

    View newGroupView(ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
    }

    void bindGroupLabel(View view, String name, int count) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(name + " (" + count + ")");
    }

    View newChildView(ViewGroup parent) {
        return inflater.inflate(R.layout.im_contact_view, parent, false);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * With avatars on, rows are redrawn once scrolling stops.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        boolean wasScrolling = scrolling;
        scrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        if (wasScrolling && !scrolling && avatarsEnabled) {
            notifyDataSetChanged();
        }
    }

    /**
     * The account's contact lists; a list's contacts are queried when it is first expanded.
     */
    final class ContactListsAdapter extends CursorTreeAdapter {

        ContactListsAdapter(Context context) {
            super(null, context);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            long listId = groupCursor.getLong(0);
            queryHandler.startQuery((int) listId, null, ContentUris.withAppendedId(Contacts.contactsAccountUri, accountId),
                    ContactView.projection, "contactList=?", new String[] { String.valueOf(listId) }, CONTACT_ORDER);
            return null;
        }

        @Override
        protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
            return ContactListTreeAdapter.this.newGroupView(parent);
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(1));
        }

        @Override
        protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
            return ContactListTreeAdapter.this.newChildView(parent);
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            ((ContactView) view).bindWithStatus(cursor, null, false, isContactList);
        }
    }
}
