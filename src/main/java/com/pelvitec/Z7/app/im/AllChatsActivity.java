/*
 * Shows contacts with an open chat, sorted by the choice made in a spinner. onCreate fills the
 * list from a managed query on the chatting-contacts URI and registers a connection-state listener
 * that onDestroy removes. Choosing a spinner entry replaces the managed cursor with one in the
 * matching order and swaps it into the adapter. A long press opens a context menu whose handlers
 * read the pressed row by column index (0 contact id, 1 account id, 2 username, 3 nickname, 4 and
 * 5 the two subscription statuses) to end a conversation, confirm a block or unblock, or open a
 * presence dialog. The profile dialog and startChat read chatCursor wherever it is currently
 * positioned, so the row must be selected first.
 */
package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.ClientAccountManager;
import com.pelvitec.account.proxy.AccountRecord;
import com.pelvitec.Z7.buddy.roster.InstantMessagingService;
import com.pelvitec.Z7.app.AlertDialogHandler;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.common.contract.Contacts;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * All chats activity - showing all the active chat sessions.
 */
public class AllChatsActivity extends Z7AppBaseActivity implements
        DialogInterface.OnDismissListener, AbsListView.OnScrollListener,
        AdapterView.OnItemSelectedListener {

    private ListView chatList;

    private Spinner filterSpinner;
    // cursor currently active for 1:1 chat contacts
    private Cursor chatCursor;

    CursorAdapter chatAdapter;

    LayoutInflater layoutInflater;

    AlertDialogHandler contactLoader;

    /**
     * Last value passed to onScrollStateChanged, read by isFlinging.
     */
    private int scrollState;

    /**
     * The same instance is registered in onCreate and unregistered in onDestroy.
     */
    private ConnectStateListener presenceListener;

    /**
     * isChatsVisible returns this value, which onResume sets from clientApp.isConnected().
     */
    boolean foreground = true;
    
    public boolean isChatsVisible() {
        return foreground;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.im_all_chats_view);
        chatList = (ListView) findViewById(R.id.chatsList);
        
        filterSpinner = (Spinner)findViewById(R.id.chatsFilter);
        // The order of these options is the position order that onItemSelected switches on.
        String [] filterOptions = getResources().getStringArray(R.array.im_chats_sort_options);
        ArrayAdapter <String>adapter = new ArrayAdapter<String>(this, 
                android.R.layout.simple_spinner_item, 
                filterOptions);          
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);        
        filterSpinner.setAdapter(adapter);
        
        contactLoader = new AlertDialogHandler(this);
        layoutInflater = getLayoutInflater();
        // main content view
 
        chatCursor = managedQuery(Contacts.contactsChattingUri, ContactView.projection, null, null,
                "name_id != 'msn', name_id != 'hotmail' , account ASC, nickname COLLATE UNICODE ASC");
        // The adapter starts on a cursor in the same order as spinner position 3; managedQuery
        // ties that cursor to the activity lifecycle.
        chatAdapter = new AllChatsCursorAdapter(this, this, chatCursor);
        chatList.setAdapter(chatAdapter);
        chatList.setOnItemClickListener(new AllChatsItemClickListener(this));
        chatList.setOnScrollListener(this);
        chatList.setOnCreateContextMenuListener(this);
        filterSpinner.setOnItemSelectedListener(this);
        presenceListener = new ConnectStateListener(this, contactLoader);
        clientApp.registerListener(presenceListener);
    }
    
    @Override
    protected void onDestroy() {
        clientApp.unregisterListener(presenceListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = clientApp.isConnected();
    }

    public void startChat(View iView) {
        // Reads chatCursor at its current position, not the row behind the clicked view, and
        // passes the contact id as a long "chatId" extra.
        int nContactId = chatCursor.getInt(0);
        Z7Logger.fine("AllChatsActivity", "startChat " + chatCursor.getString(2) + " id:" + nContactId);
        Intent postureChange = new Intent(this, NewChatActivity.class);
        postureChange.putExtra("chatId", (long) nContactId);
        startActivity(postureChange);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.im_all_chats_context_menu, menu);
        if (menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // getItemAtPosition on a cursor adapter moves the shared cursor to that row and
            // returns it, so the indices below read the pressed contact.
            Cursor cursor = (Cursor) chatList.getItemAtPosition(adapterInfo.position);
            int accountId = cursor.getInt(1);
            int toSubscriptionStatus = cursor.getInt(4);
            int fromSubscriptionStatus = cursor.getInt(5);
            // Both statuses 0 counts as unknown; either one equal to 2 counts as blocked.
            boolean isUnknown = toSubscriptionStatus == 0 && fromSubscriptionStatus == 0;
            boolean isBlockedContact = (toSubscriptionStatus == 2)
                    || (fromSubscriptionStatus == 2);
            Z7Logger.fine("AllChatsActivity", "onCreateContextMenu, sub=" + toSubscriptionStatus + ":"
                    + fromSubscriptionStatus + ", isUnknown=" + isUnknown + ", isBlocked="
                    + isBlockedContact);
            MenuItem menuItemUnblock = menu.findItem(R.id.menu_unblock_contact);
            MenuItem menuItemBlock = menu.findItem(R.id.menu_block_contact);
            AccountRecord accountRecord = ClientAccountManager.findAccountRecord(accountId, this);
            // A missing account record leaves protocol null, which skips both protocol branches.
            String protocol = accountRecord == null ? null : accountRecord.getNameId();

            // Facebook hides both items. Yahoo shows unblock for a blocked contact and otherwise
            // block for an unknown one, e.g. to=2, from=0 shows unblock; other protocols keep the
            // visibility from the menu resource.
            if (protocol != null && protocol.startsWith("facebook")) {
                menuItemUnblock.setVisible(false);
                menuItemBlock.setVisible(false);
            } else {
                if (isBlockedContact || isUnknown) {
                    if (protocol != null && protocol.startsWith("yahoo")) {
                        if (isBlockedContact) {
                            menuItemUnblock.setVisible(true);
                        } else if (isUnknown) {
                            menuItemBlock.setVisible(true);
                        }
                    }

                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Z7Logger.finest("AllChatsActivity", "onContextItemSelected " + item);
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_end_conversation:// endChat
                Z7Logger.finest("AllChatsActivity", "menu_end_conversation chat for " + item);
                // Uses the long-pressed row from menuInfo, as block and unblock do.
                Cursor chatRow = (Cursor) chatList.getItemAtPosition(
                        ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
                // The account comes from column 1 and the buddy from column 2, the username.
                InstantMessagingService buddy = accountManager.getContentStore(chatRow
                        .getInt(1));
                buddy.buddy(chatRow.getString(2)).endConversation();
                break;
            case R.id.menu_block_contact:
            case R.id.menu_unblock_contact:
                Z7Logger.fine("AllChatsActivity", "block/unblock contact selected from context menu");
                ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
                if (menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                    AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    // Same row lookup as in onCreateContextMenu, so the dialog names the pressed
                    // contact.
                    Cursor cursor = (Cursor) chatList.getItemAtPosition(adapterInfo.position);
                    int accountId = cursor.getInt(1);
                    String nickname = cursor.getString(3);
                    String username = cursor.getString(2);

                    if (itemId == R.id.menu_block_contact) {
                        showBlockDialog(nickname, username, accountId);
                    } else if (itemId == R.id.menu_unblock_contact) {
                        showUnblockDialog(nickname, username, accountId);

                    }

                }
                break;
            case R.id.menu_view_profile:
                // Moves the adapter's cursor to the long-pressed row before the dialog reads it.
                chatList.getItemAtPosition(
                        ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
                showDialog(item.getItemId());
                Z7Logger.finest("AllChatsActivity", "menu_view_profile chat for " + item);
                // Only this branch consumes the selection; the others fall through to return
                // false.
                return true;
            default:
                Z7Logger.severe("AllChatsActivity", "onContextItemSelected.not handled :" + item + "," + item.getItemId());
                break;
            }
        return false;

    }

    /**
     * Yes runs ConfirmClickListener with the account's content store and the username; No just
     * closes the dialog.
     */
    private void showBlockDialog(String nickname, String username, final int accountId) {
        final InstantMessagingService buddy = accountManager.getContentStore(accountId);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.im_block_contact);

        String message = getResources().getString(R.string.im_block_contact_confirm,
                nickname);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_yes,
                new ConfirmClickListener(this, buddy, username));
        builder.setNegativeButton(R.string.button_no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same dialog shape as showBlockDialog, but with the unblock texts and CancelClickListener on
     * Yes.
     */
    private void showUnblockDialog(String nickname, String username, final int accountId) {
        final InstantMessagingService buddy = accountManager.getContentStore(accountId);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.im_unblock_contact);

        String message = getResources().getString(R.string.im_unblock_contact_confirm,
                nickname);
        builder.setMessage(message);
        builder
                .setPositiveButton(R.string.button_yes,
                        new CancelClickListener(this, buddy, username));
        builder.setNegativeButton(R.string.button_no, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int oldState = this.scrollState;
        this.scrollState = scrollState;
    }

    /**
     * True only while the last reported scroll state is a fling.
     */
    public boolean isFlinging() {
        return scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Only R.id.menu_view_profile builds a dialog; every other id returns null.
        Dialog ret = null;
        switch (id) {
        default:
            switch (id) {
            case R.id.menu_view_profile:
                // Reads chatCursor's current position, set to the long-pressed row by the menu.
                int contactId = chatCursor.getInt(0);
                Z7Logger.info("AllChatsActivity", "contact view id = " + contactId);
                ret = PresenceHelper.createPresenceDialog(this, contactId);
                // Dismissal triggers onDismiss, which removes the dialog, so the next profile
                // request builds a fresh one for the newly pressed contact.
                ret.setOnDismissListener(this);
            }
        }
        return ret;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Without this, showDialog would reuse the cached first dialog for every later contact.
        removeDialog(R.id.menu_view_profile);
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The old cursor is released from activity management before the adapter's changeCursor
        // closes it, so the activity does not later requery or close it again.
        stopManagingCursor(chatCursor);
        switch (position) {
        // Position 3 groups by account after the msn and hotmail terms, 2 sorts by nickname, 1 by
        // presence and 0 by latest message; any other position falls back to recency and logs a
        // warning.
        case 3:
            // Each comparison sorts as 0 or 1 ascending, so msn rows come first, then hotmail
            // rows, then the rest, each ordered by account and nickname.
            chatCursor = queryChats("name_id != 'msn', name_id != 'hotmail' , account ASC, nickname COLLATE UNICODE ASC");
            break;
        case 2:
            chatCursor = queryChats("nickname COLLATE UNICODE ASC");
            break;
        case 1: // by status
            // Each "mode=N" term sorts matching rows last, so rows with mode 0 end up at the
            // bottom, mode 7 just above them, and the rest by ascending mode, then nickname.
            chatCursor = queryChats("presence.mode=0,presence.mode=7,presence.mode asc, nickname COLLATE UNICODE ASC");
            break;
        case 0: // recency
            chatCursor = queryChats("last_message_date DESC, presence.mode ASC, nickname COLLATE UNICODE ASC");
            break;
        default:
            chatCursor = queryChats("last_message_date DESC, presence.mode ASC, nickname COLLATE UNICODE ASC");
            Z7Logger.warning("AllChatsActivity", "Unknown position: " + position);
            break;
        }
        // changeCursor also closes the cursor it replaces.
        chatAdapter.changeCursor(chatCursor);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    /**
     * managedQuery keeps each new cursor tied to the activity lifecycle, as in onCreate.
     */
    private Cursor queryChats(String orderBy) {
        return managedQuery(Contacts.contactsChattingUri, ContactView.projection, null, null,
                orderBy);
    }
}
