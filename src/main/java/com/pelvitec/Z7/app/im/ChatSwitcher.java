package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.AlertDialogHandler;
import com.pelvitec.Z7.common.contract.Chats;
import com.pelvitec.Z7.common.contract.Contacts;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;

/**
 * The chat-switch popup of the chat screen: the open chats (contacts with a chat), each with its
 * quick-switch digit, from which the user opens another chat. It also moves to the previous or
 * next chat and to the chat of a digit without showing the popup.
 */
public class ChatSwitcher {

    /**
     * Called once a minute while the switcher shows.
     */
    public interface PeriodicCallback {
        void refresh();
    }

    private static final String TAG = "ChatSwitcher";
    private static final String[] projection = new String[] { "_id", "account", "username", "nickname", "mode",
            "last_unread_message", "avatars_data", "shortcut", "last_message_date", "groupchat" };
    private static final String ORDER = "last_message_date DESC";

    final Activity activity;
    final AlertDialogHandler chatSession;
    final ClientApplication clientApp;
    final LayoutInflater inflater;
    final Handler handler = new Handler();
    final PeriodicCallback periodicCallback;
    final SwitcherAdapter adapter;
    final ArrayList<View> itemViews = new ArrayList<View>();
    private final ChatSwitcherQueryHandler queryHandler;
    private final SwitcherContentObserver contentObserver;
    private ChatSwitcherDialog dialog;

    boolean loaded = false;
    boolean menuPressed = false;

    int idColumn = 0;
    int accountColumn = 1;
    int usernameColumn = 2;
    int nicknameColumn = 3;
    int modeColumn = 4;
    int lastUnreadColumn = 5;
    int avatarsColumn = 6;
    int shortcutColumn = 7;
    int lastMessageDateColumn = 8;
    int groupchatColumn = 9;

    public ChatSwitcher(Activity activity, AlertDialogHandler chatSession, ClientApplication clientApp,
            LayoutInflater inflater, PeriodicCallback periodicCallback) {
        this.activity = activity;
        this.chatSession = chatSession;
        this.clientApp = clientApp;
        this.inflater = inflater;
        this.periodicCallback = periodicCallback;
        adapter = new SwitcherAdapter(activity);
        adapter.registerDataSetObserver(new ChatSwitcherDataObserver(this));
        queryHandler = new ChatSwitcherQueryHandler(this, activity.getContentResolver());
        contentObserver = new SwitcherContentObserver(adapter, handler);
    }

    public void show() {
        if (dialog == null) {
            dialog = new ChatSwitcherDialog(this, activity, this);
        }
        dialog.show();
        activity.getContentResolver().registerContentObserver(Chats.chatsUri, true, contentObserver);
        reloadChats();
        handler.postDelayed(new PeriodicRefresher(this), 60000L);
    }

    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        activity.getContentResolver().unregisterContentObserver(contentObserver);
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    boolean isSwitcherVisible() {
        return isShowing();
    }

    /**
     * Redraws the popup from the adapter's cursor.
     */
    void reload() {
        if (isShowing()) {
            dialog.updateGallery();
        }
    }

    /**
     * Queries the open chats again; the result replaces the adapter's cursor.
     */
    void reloadChats() {
        queryHandler.cancelOperation(0);
        queryHandler.startQuery(0, new ChangeCursorCallback(this), Contacts.contactsChattingUri, projection, null, null, ORDER);
    }

    /**
     * A digit key in the popup opens the chat with that shortcut.
     */
    void selectByDigit(char digit) {
        quickSwitch(digit);
    }

    /**
     * Opens the chat whose quick-switch shortcut is the digit; nothing happens when no chat has it.
     */
    public void quickSwitch(char digit) {
        Cursor c = queryChats();
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                String shortcut = c.getString(shortcutColumn);
                if (!TextUtils.isEmpty(shortcut) && shortcut.charAt(0) == digit) {
                    openChat(c, c.getPosition());
                    return;
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Opens the chat before (dir -1) or after (dir 1) the given one in the order of the popup.
     */
    public void switchChat(int dir, String username, int accountId) {
        Cursor c = queryChats();
        if (c == null) {
            return;
        }
        try {
            int count = c.getCount();
            while (c.moveToNext()) {
                if (c.getInt(accountColumn) == accountId && TextUtils.equals(c.getString(usernameColumn), username)) {
                    int next = c.getPosition() + dir;
                    if (count > 1 && next >= 0 && next < count) {
                        openChat(c, next);
                    }
                    return;
                }
            }
        } finally {
            c.close();
        }
    }

    private Cursor queryChats() {
        Cursor c = activity.getContentResolver().query(Contacts.contactsChattingUri, projection, null, null, ORDER);
        if (c != null) {
            readColumns(c);
        }
        return c;
    }

    private void readColumns(Cursor c) {
        idColumn = c.getColumnIndexOrThrow("_id");
        accountColumn = c.getColumnIndexOrThrow("account");
        usernameColumn = c.getColumnIndexOrThrow("username");
        nicknameColumn = c.getColumnIndexOrThrow("nickname");
        modeColumn = c.getColumnIndexOrThrow("mode");
        lastUnreadColumn = c.getColumnIndexOrThrow("last_unread_message");
        avatarsColumn = c.getColumnIndexOrThrow("avatars_data");
        shortcutColumn = c.getColumnIndexOrThrow("shortcut");
        lastMessageDateColumn = c.getColumnIndexOrThrow("last_message_date");
        groupchatColumn = c.getColumnIndexOrThrow("groupchat");
    }

    /**
     * Opens the chat of the cursor's row at position in the chat screen, in the extras that
     * NewChatActivity reads.
     */
    void openChat(Cursor c, int position) {
        if (c == null || c.isClosed() || !c.moveToPosition(position)) {
            return;
        }
        Intent intent = new Intent(activity, NewChatActivity.class);
        intent.putExtra("chatId", c.getLong(idColumn));
        intent.putExtra("accountId", c.getInt(accountColumn));
        intent.putExtra("from", c.getString(usernameColumn));
        hide();
        activity.startActivity(intent);
    }

    /**
     * Binds the cursor's rows to the item views from position on.
     */
    void bindItems(Cursor cursor, int position) {
        cursor.moveToPosition(-1);
        for (int i = position; cursor.moveToNext() && i < itemViews.size(); i++) {
            adapter.bindView(itemViews.get(i), activity, cursor);
        }
    }

    /**
     * Binds the first count rows of one section of the popup.
     */
    void bindSection(Cursor cursor, int kind, String title, int count) {
        Z7Logger.finest(TAG, "bindSection kind=" + kind + " title=" + title + " count=" + count);
        cursor.moveToPosition(-1);
        for (int i = 0; i < count && cursor.moveToNext() && i < itemViews.size(); i++) {
            adapter.bindView(itemViews.get(i), activity, cursor);
        }
    }

    /**
     * The rows of the popup: name, presence, avatar and quick-switch digit of each open chat.
     */
    class SwitcherAdapter extends CursorAdapter {
        final ChatSwitcher switcher = ChatSwitcher.this;

        SwitcherAdapter(Context context) {
            super(context, null, 0);
        }

        boolean isValid(Cursor c) {
            return c != null && !c.isClosed() && c.getPosition() >= 0 && c.getPosition() < c.getCount()
                    && c.getColumnCount() > groupchatColumn;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.im_chat_switcher_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String nickname = cursor.getString(nicknameColumn);
            String name = TextUtils.isEmpty(nickname) ? cursor.getString(usernameColumn) : nickname;
            ((TextView) view.findViewById(R.id.line1)).setText(name);
            String shortcut = cursor.getString(shortcutColumn);
            ((TextView) view.findViewById(R.id.shortcut)).setText(shortcut == null ? "" : shortcut);
            ((ImageView) view.findViewById(R.id.presence_icon)).setImageResource(
                    PresenceHelper.getPresenceIcon(cursor.getInt(modeColumn)));
            ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
            byte[] data = cursor.getBlob(avatarsColumn);
            if (data != null && data.length > 0) {
                avatar.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                avatar.setVisibility(View.VISIBLE);
            } else {
                avatar.setVisibility(View.GONE);
            }
        }
    }
}
