/*
 * Hosts the instant-messaging contact screen: a header with the account's avatar, presence icon
 * and status text, an expandable contact list, and a search box with a suggestion dropdown.
 * Inflation finds the views and attaches listeners, then setAccountInfo must be called before
 * setService, which creates or reconnects the list adapter; disconnect passes null to it. Presence
 * is kept in one field that starts at offline mode 7, is replaced by setPresence or a successful
 * updatePresence, and is drawn by applyPresence. Separate listener classes receive this view and
 * call back into its package-private methods to search, open chats and change presence.
 */
package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AlertDialogHandler;
import com.pelvitec.Z7.buddy.roster.InstantMessagingService;
import com.pelvitec.Z7.buddy.roster.PresenceInfo;
import com.pelvitec.Z7.buddy.roster.PresenceValue;
import com.pelvitec.Z7.common.contact.AddressBookUtils;
import com.pelvitec.Z7.common.contract.Contacts;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;

public class ContactListView extends LinearLayout{

    /**
     * Columns read for the search-suggestion cursor built in onFinishInflate; _id is later used as
     * the chat id when a suggestion is opened.
     */
    public static final String [] contactProjection = new String [] {
        "username",
        "nickname",
        "mode",
        "status",
        "avatars_data",
        "_id"
    };

    ContactListTreeAdapter adapter;
    ContactListActivity activity;
    InstantMessagingService service;
    AlertDialogHandler connectionHelper;

    TextView title;
    TextView titleText;
    ImageView avatar;
    ImageButton statusIcon;
    View statusButton;
    ExpandableListView contactsList;

    PresenceInfo presence;
    /**
     * -1 means no account has been set yet, and setService checks for it.
     */
    int accountId;
    private String accountName;

    ImageButton searchButton;
    AutoCompleteTextView searchEdit;

    private String statusText;

    private boolean avatarsEnabled = false;

    /**
     * The context must be a ContactListActivity, or the cast throws ClassCastException.
     */
    public ContactListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (ContactListActivity) context;
        connectionHelper = new AlertDialogHandler(activity);
        // start out offline (mode 7)
        presence = new PresenceValue(7, null, false);
        accountId = -1;
    }

    public void setAccountInfo(int id, String name) {
        accountId = id;
        accountName = name;
    }

    public PresenceInfo getPresence(){
        return presence;
    }

    /**
     * A null presence is ignored, so both the stored value and the header stay as they were.
     */
    public void setPresence(PresenceInfo presence, boolean enabled){
        if (presence != null){
            this.presence = presence;
            applyPresence(presence, enabled);
        }
    }

    /**
     * The account id must be set first because a new adapter is built with it. The adapter is
     * created only on the first non-null service and reused after that, so reconnects only flip
     * its connected flag. Passing the same service again just redraws rows. contactsList comes
     * from onFinishInflate, so this has to run after inflation.
     */
    public void setService(InstantMessagingService service){
        if (accountId == -1) {
            throw new IllegalStateException("setAccountId() must be called before calling setConnection()");
        }

        if (this.service != service) {
            this.service = service;

            if (service != null) {
                if (adapter == null) {
                    // The adapter also acts as the list's scroll listener.
                    adapter = new ContactListTreeAdapter(true, activity, accountId);
                    adapter.setAvatarsEnabled(avatarsEnabled);
                    contactsList.setAdapter(adapter);
                    contactsList.setOnScrollListener(adapter);
                } else {
                    adapter.setConnected(true);
                }
                // Refreshing after every new service reloads the rows for the new connection.
                adapter.refresh();
            } else {
                adapter.setConnected(false);
            }
        } else {
            contactsList.invalidateViews();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        //ACCOUNT STATUS STUFF
        avatar = (ImageView) findViewById(R.id.avatar);
        avatar.setVisibility(View.VISIBLE);
        statusIcon = (ImageButton) findViewById(R.id.statusIcon);
        statusIcon.setOnClickListener(new StatusIconClickListener(this));

        statusButton = findViewById(R.id.status_button);
        statusButton.setOnClickListener(new StatusButtonClickListener(this));

        title = (TextView) findViewById(R.id.title);
        titleText = (TextView) findViewById(R.id.titleText);

        //CONTACTS PART
        contactsList = (ExpandableListView) findViewById(R.id.contactsList);
        contactsList.setOnChildClickListener(childClickListener);

        //SEARCH BAR
        searchEdit = (AutoCompleteTextView) findViewById(R.id.im_search_edit);
        searchButton = (ImageButton) findViewById(R.id.searchButton);
        // Stays disabled until SearchTextWatcher calls updateSearchButton with non-blank text.
        searchButton.setEnabled(false);

        //SEARCH SUGGESTION DROPDOWN
        Cursor cursor = activity.managedQuery(
                Contacts.contactsUri,
                contactProjection,
                null,
                null,
                "presence.mode=0,presence.mode=7,presence.mode asc, nickname COLLATE UNICODE ASC");

        searchEdit.setAdapter(new SearchSuggestionAdapter(this, activity, R.layout.im_contact_search_dropdown, cursor));
        searchEdit.setOnItemClickListener(new ContactSearchItemClickListener(this));
        searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));
        searchEdit.addTextChangedListener(new SearchTextWatcher(this));
        searchButton.setOnClickListener(new SearchButtonClickListener(this));
    }

    /**
     * User has pressed 'search' button to start searching
     */
    protected void search() {
        // The raw text is sent, untrimmed; the button that triggers this is only enabled when the
        // trimmed text is non-empty.
        startActivitySafely(buildSearchIntent(searchEdit.getText().toString()));
    }

    /**
     * Prepares an intent to launch BuddySearchResults for the given query.
     * @param query The search text that the user entered
     */
    private Intent buildSearchIntent(String query) {
        Intent intent = new Intent(activity, BuddySearchResults.class);
        intent.putExtra("buddy_search",query);
        intent.putExtra("accountId", accountId);
        // NO_HISTORY keeps the results screen off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return intent;
    }

    /**
     * Launch an activity with some error handling
     * @param intent
     */
    private void startActivitySafely(Intent intent) {
        if (intent != null) {
            Z7Logger.fine("ContactListView", "Launching " + intent);
            try {
                // Any launch failure is logged and swallowed, so a search or chat tap never
                // crashes this screen.
                getContext().startActivity(intent);
            } catch (Exception e) {
                Z7Logger.severe("ContactListView", "Failed launch activity: " + intent, e);
            }
        }
    }

    /**
     * Update the state of the Search Submit button after some event causes
     * a possible state change.
     */
    final void updateSearchButton() {
        // Uses the trimmed length, so text such as "  " still leaves the button disabled and
        // unfocusable.
        boolean enabled = !isSearchEmpty();
        searchButton.setEnabled(enabled);
        searchButton.setFocusable(enabled);
    }

    /**
     * @return Whether the (trimmed) search query is empty.
     */
    private boolean isSearchEmpty() {
        return TextUtils.getTrimmedLength(searchEdit.getText()) == 0;
    }

    public Dialog createPresenceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.presence_dialog_title);
        builder.setIcon(R.drawable.arrow_popup);

        // The same item list is given to both the adapter and the click listener, so a tapped
        // position maps to the matching presence item.
        ArrayList data = PresenceHelper.buildAccountItems(activity, accountName);
        builder.setAdapter(PresenceHelper.createPresenceAdapter(activity, data), new PresenceListDialogListener(this, data));
        return builder.create();
    }

    public Dialog createCustomPresenceDialog() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.im_presence_dialog_view, null);
        EditText text = (EditText) view.findViewById(R.id.presence_text);
        Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
        // The message box is editable only if the current mode counts as available to
        // PresenceHelper.
        text.setEnabled(PresenceHelper.isPresenceAvailable(presence.getMode()));

        ArrayList data = PresenceHelper.buildAccountItems(activity, accountName);
        spinner.setAdapter(PresenceHelper.createPresenceAdapter(activity, data));
        spinner.setOnItemSelectedListener(new PresenceSpinnerListener(this, text));
        return new AlertDialog.Builder(activity).setTitle(R.string.custom_presence_dialog_title).setView(view).setCancelable(true).setPositiveButton(R.string.presence_set_button_label, new ConfirmNameListener(this, spinner, text, view)).setNegativeButton(R.string.presence_cancel_button_label, new PresenceCancelListener(this, view)).create();
    }

    /**
     * A status of -1 keeps the current mode and changes only the message. Without a bound service,
     * the error dialog is shown and the stored presence stays unchanged. Otherwise the new value
     * is sent and then stored locally.
     */
    void updatePresence(int status, String message) {

        // -1 keeps the current presence mode
        if (status == -1 && presence != null) {
            status = presence.getMode();
        }
        PresenceValue presence = new PresenceValue(status, message, false);
        if (service == null) {
            Z7Logger.severe("ContactListView", "Trying to call updatePresence() when mConn is null");
            connectionHelper.showServiceNotBoundError();
        } else {
            service.setPresence(new PresenceValue(status, message, false), null);
            this.presence = presence;
        }
    }

    public void showInvitePendingDialog(String address) {
        String title = getResources().getString(R.string.im_invite_pending_title);
        String template = getResources().getString(R.string.im_invite_pending_desc);
        String contactName = AddressBookUtils.resolveDisplayName(address, getContext());
        // The template takes the display name resolved from the address as its one format
        // argument.
        String message = String.format(template, contactName);

        new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).setMessage(message).setPositiveButton(R.string.button_ok, new EmptyDialogClickListener(this)).create().show();

    }

    final void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getStatusText() {
        return statusText;
    }

    void openChatById(long _id) {
        Intent i = new Intent(activity, NewChatActivity.class);
        i.putExtra("chatId", _id);
        activity.startActivity(i);
    }

    /**
     * A null cursor does nothing. Otherwise the row's _id column becomes the chatId extra, the
     * same key openChatById uses.
     */
    void openChatFromCursor(Cursor c){
        if (c != null){
            Integer _id = new Integer(c.getInt(c.getColumnIndexOrThrow("_id")));
            Z7Logger.fine("ContactListView", "startChat " + c.getString(c.getColumnIndexOrThrow("username")) + " id:" + _id);
            Intent i = new Intent(activity, NewChatActivity.class);
            i.putExtra("chatId", _id.longValue());
            activity.startActivity(i);
        }
    }

    public ExpandableListView getContactsList() {
        return contactsList;
    }

    /**
     * Created when the view is constructed, so it is ready when onFinishInflate attaches it.
     */
    private final ExpandableListView.OnChildClickListener childClickListener = new ContactChildClickListener(this);

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * When state is false, both status controls become unclickable and mode 7 is shown whatever
     * the given mode is. The title shows the presence's own status text unless the shown mode is 7
     * or that text is empty; in those cases it shows the mode's standard label. For example, mode
     * 7 with status text "In a meeting" still shows the offline label.
     */
    void applyPresence(PresenceInfo newPresence, boolean state){
        if (newPresence != null) {
            int presence = newPresence.getMode();
            if (!state){
                statusIcon.setClickable(false);
                statusButton.setClickable(false);
                presence = 7;
            } else {
                statusIcon.setClickable(true);
                statusButton.setClickable(true);
            }
            String status = presence != 7 && !TextUtils.isEmpty(newPresence.getStatusText()) ? newPresence.getStatusText() : activity.getResources().getString(PresenceHelper.getPresenceString(presence));

            titleText.setText(status);
            statusIcon.setImageResource(PresenceHelper.getPresenceIcon(presence));
            statusIcon.invalidate();
        }
    }

    public void onPause() {
    }

    /**
     * Hide the on-screen keyboard.
     * @param v The view whose window token is used.
     */
    void hideKeyboard(View v) {
        InputMethodManager im = (InputMethodManager)
            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
        im.hideSoftInputFromWindow(v.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void hideSearchKeyboard() {
        hideKeyboard(searchEdit);
    }

    /**
     * Goes through setService so the adapter is marked disconnected.
     */
    public void disconnect() {
        setService(null);
    }
}
