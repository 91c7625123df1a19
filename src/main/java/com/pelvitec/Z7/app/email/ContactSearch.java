/*
 * Lets the user search contacts by name and returns the chosen email addresses to the caller. The
 * addresses go back as the "emails" string-list extra of a RESULT_OK intent. Results are listed
 * from a managed cursor on Search.searchUri, and each search is sent through the account manager's
 * callbacks. showWaitDialog locks the input and posts this activity as a Runnable on
 * messageHandler as a 60 second timeout; hideWaitDialog and onPause remove it, and if it fires,
 * run stops the search and shows the timeout dialog. Picking a contact gathers its addresses with
 * queryEmails, then either finishes at once or asks the user to choose one.
 */
package com.pelvitec.Z7.app.email;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.app.widget.AbstractFrontActivity;
import com.pelvitec.Z7.account2.ClientAccountManager;
import com.pelvitec.Z7.common.contract.Search;
import com.pelvitec.Z7.common.f.DisplayName;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.account.proxy.AccountRecord;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Provide the user interface for searching contact with some criteria
 * and returning user selected email address.
 */
public class ContactSearch extends Z7AppBaseActivity implements Runnable {
    /**
     * Columns read from Search.searchUri for the result list; the adapter binds "source" to the
     * row icon and "name" to its text, and SimpleCursorAdapter needs the "_id" column.
     */
    private static final String[] contactProjection = new String[] { "_id", "source", "name",
        "blob", "source_id"};
    
    EditText searchInput;
    ImageButton searchButton;
    /**
     * Entries of the comma-separated microsoft_domains_list resource; stays null when that
     * resource is empty, and Arrays.asList makes the list fixed-size.
     */
    List microsoftDomains;
    private ListView resultList;
    private SimpleCursorAdapter contactAdapter;
    /**
     * Obtained through managedQuery, so the activity manages this cursor's lifecycle.
     */
    private Cursor contactCursor;
    private TextView noResultView;
    
    /**
     * Registered with clientApp in onCreate and unregistered in onDestroy, where the null check
     * guards the unregister.
     */
    private SearchCallbackHandler searchCallback;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_search);
        appLockEnabled = true;
        
        searchInput = (EditText) findViewById(R.id.contact_search);
        searchButton = (ImageButton) findViewById(R.id.search_button);
        // The button starts enabled only if the input already holds text; SearchTextWatcher is
        // attached to the input below.
        searchButton.setEnabled(! TextUtils.isEmpty(searchInput.getText()));
        noResultView = (TextView) findViewById(R.id.no_result);
        
        // The handler shares messageHandler with the timeout that showWaitDialog posts.
        searchCallback = new SearchCallbackHandler(this, messageHandler);
        clientApp.registerListener(searchCallback);
        
        searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));
        
        searchInput.addTextChangedListener(new SearchTextWatcher(this));
        
        searchInput.setOnFocusChangeListener(new KeyboardHideFocusListener(this));
        
        searchButton.setOnClickListener(new SearchClickListener(this));
        
        resultList = (ListView) findViewById(android.R.id.list);
        
        // Queries only when there is no open cursor; "name ASC" sorts the results alphabetically
        // by name.
        if (contactCursor == null || contactCursor.isClosed()) {
            contactCursor = managedQuery(Search.searchUri, contactProjection, null, null, "name ASC");
        }   

        // SimpleCursorAdapter maps "source" to R.id.icon and "name" to R.id.text, and
        // ContactSearchViewBinder gets the first chance to bind each of those columns.
        contactAdapter = new SimpleCursorAdapter(this,
                R.layout.contact_search_item, contactCursor, new String[] {"source", "name" },
                new int[] {R.id.icon, R.id.text });
        contactAdapter.setViewBinder(new ContactSearchViewBinder(this));
        resultList.setAdapter(contactAdapter);
        resultList.setOnItemClickListener(new ContactSearchItemClickListener(this));
        
        String domainList = getString(R.string.microsoft_domains_list);
        // Splitting does no trimming, so "a.com, b.com" yields "a.com" and " b.com" with the
        // leading space kept.
        if (! TextUtils.isEmpty(domainList)) {
            microsoftDomains = Arrays.asList(domainList.split(","));
        }
    }

    /**
     * Id 11 builds the timeout notice, whose OK button goes to DialogCancelButtonListener. Id 24
     * builds the wait dialog shown by showWaitDialog and removed by hideWaitDialog; cancelling it
     * with the back key goes to ContactSearchCancelListener, and its cancel button goes to
     * DialogCancelClickListener. Any other id is left to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 11:
            String title = getString(R.string.contact_search_timeout_help_title);
            String message = getString(R.string.contact_search_timeout);
            dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNeutralButton(R.string.button_ok, new DialogCancelButtonListener(this)).create();
            break;
            
        case 24:
            // requestWindowFeature must be called before setContentView, otherwise Android throws
            // when the title feature is requested.
            Dialog waitDialog = new Dialog(this, R.style.Z7_Theme_TransParentDialog);
            dialog = waitDialog;
            waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            waitDialog.setContentView(R.layout.dialog_wait);
            waitDialog.setOnCancelListener(new ContactSearchCancelListener(this));
            ((Button)waitDialog.findViewById(R.id.cancel_button)).setOnClickListener(new DialogCancelClickListener(this, waitDialog));
            ((TextView)waitDialog.findViewById(R.id.message)).setText(R.string.contact_search_wait_dialog);
            break;
            
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Trims before sending, so "  ann " searches for "ann" and input made only of whitespace sends
     * nothing.
     */
    final void submitSearch() {
        if (! TextUtils.isEmpty(searchInput.getText())) {
            String query = searchInput.getText().toString().trim();
            if (query != null && query.length() != 0) {
                startSearch(query);
            }
        }
    }
    
    /**
     * Password saving is allowed only when the activity was launched with ACTION_PICK; the request
     * carries a ContactSearchCallback bound to this activity.
     */
    void startSearch(String query) {
        Z7Logger.finest("ContactSearch", "startSearch: " + query);
        boolean allowPwdSaving = Intent.ACTION_PICK.equals(this.getIntent().getAction());
        accountManager.getCallbacks().sendByName(query, allowPwdSaving, new ContactSearchCallback(this));
    }

    /** Asks for the password of the account whose directory search needs it (ContactSearchReloginActivity). */
    final void showRelogin(int accountId) {
        // Expects a record for accountId; its email and name fill the relogin screen, and
        // "query_pw" decides there whether the save-password checkbox is shown.
        AccountRecord account = ClientAccountManager.findAccountRecord(accountId, this);
        Intent relogin = new Intent(this, ContactSearchReloginActivity.class);
        relogin.putExtra("account_id", accountId);
        relogin.putExtra("query_pw", Intent.ACTION_PICK.equals(getIntent().getAction()));
        relogin.putExtra("user_name", account.getEmail());
        relogin.putExtra("account_name", account.getName());
        startActivity(relogin);
    }

    /**
     * Posts run as a 60 000 ms timeout, then locks the input and button and hides the no-result
     * view until hideWaitDialog undoes this.
     */
    final void showWaitDialog(){
        messageHandler.postDelayed(this, 60*1000); // postPone to check if timeout in 60s
        searchInput.setEnabled(false);
        searchButton.setEnabled(false);
        noResultView.setVisibility(View.GONE);
        showDialog(24);
    }
    
    /**
     * Calls markAllRead on the account manager's callbacks, then restores the UI through
     * hideWaitDialog; run uses this path when the timeout fires.
     */
    final void stopSearch() {
        Z7Logger.finest("ContactSearch", "stopSearch");
        accountManager.getCallbacks().markAllRead();
        hideWaitDialog();
    }

    final void hideWaitDialog() {
        // Cancels a pending timeout so that run cannot fire after the wait has ended.
        messageHandler.removeCallbacks(this);
        searchInput.setEnabled(true);
        // Both controls are re-enabled whether or not the input currently holds text.
        searchButton.setEnabled(true);
        // Show no result view if the result list is empty.
        noResultView.setVisibility(resultList.getAdapter().isEmpty() ? View.VISIBLE : View.GONE);
        // removeDialog discards the dialog rather than only dismissing it, so the next
        // showDialog(24) rebuilds it through onCreateDialog.
        removeDialog(24);
    }
    
    /**
     * With zero or one address the activity finishes at once, and zero gives an empty "emails"
     * list; with two or more, a list dialog appears and EmailChoiceClickListener handles the pick.
     */
    final void selectEmail(long id, int rawContactId) {
        // query the email addresses of the record
        ArrayList<String> emailAddrs = new ArrayList<String>();
        emailAddrs = queryEmails(id, rawContactId);
        if (emailAddrs.size() <= 1) {
            finishWithEmails(emailAddrs);
        } else {
            // Show a dialog to let the user select an email
            EmailChoiceClickListener listener = new EmailChoiceClickListener(this); 
            new AlertDialog.Builder(this).setItems(emailAddrs.toArray(new String[emailAddrs.size()]),  listener).create().show();
        }
    }
    
    /**
     * A null address gives an empty list rather than a list that holds null.
     */
    void returnSingleEmail(String emailAddr) {
        // build the result intent
        ArrayList<String> emailAddrs = new ArrayList<String>(1);
        if (emailAddr != null) {
            emailAddrs.add(emailAddr);
        }
        finishWithEmails(emailAddrs);
    }

    private void finishWithEmails(ArrayList<String> emailAddrs) {
        // Callers read the chosen addresses from the "emails" string-list extra.
        Intent data = new Intent().putStringArrayListExtra("emails", emailAddrs);
        setResult(RESULT_OK, data);
        // exit this activity
        finish();
    }
    
    @Override
    protected void onResume() {
        Z7Logger.finest("ContactSearch", "onResume");
        super.onResume();
        // Brings up the soft keyboard for the input after a delay, using AppUtility.
        AppUtility.showKeyboardDelayed(searchInput, this);        

        // When the activity is hosted in a parent, that parent is cast to AbstractFrontActivity
        // and told to refresh its tab index; a standalone launch has no parent and skips this.
        AbstractFrontActivity parent = (AbstractFrontActivity) getParent();
        if (parent != null) {
            parent.refreshTabIndex();
        }
    }
    
    @Override
    protected void onPause() {
        Z7Logger.finest("ContactSearch", "onPause");
        // Drops the pending timeout so that run cannot fire while the activity is paused.
        messageHandler.removeCallbacks(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (searchCallback != null) {
            clientApp.unregisterListener(searchCallback);
            searchCallback = null;
        }
        super.onDestroy();
    }

    /**
     * Runs on messageHandler 60 seconds after showWaitDialog unless hideWaitDialog or onPause
     * removed it first.
     */
    @Override
    public void run() {
        // Timer, give up and suggest user to try again later
        stopSearch();
        showDialog(11);
    }

    /**
     * A non-zero rawContactId reads that raw contact's Email rows from the platform contacts Data
     * table. Zero falls back to the Search provider row with this id and the serialized entry in
     * its "blob" column. Both paths skip empty addresses, and a null cursor gives an empty list.
     */
    final ArrayList queryEmails(long id, int rawContactId) {
        ArrayList<String> emailAddrs = new ArrayList<String>();
        
        if (rawContactId != 0) {
            // query for email card with specific raw contact id
            String where = ContactsContract.Data.RAW_CONTACT_ID + "=" + rawContactId + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
            // For rawContactId 12 the selection is "raw_contact_id=12 AND
            // mimetype='vnd.android.cursor.item/email_v2'", and column 0 is the address.
            Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.Email.ADDRESS}, where, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            String emailAddr = cursor.getString(0);
                            if (! TextUtils.isEmpty(emailAddr)) {
                                emailAddrs.add(emailAddr);
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // Closing in finally releases the cursor even when reading a row throws.
                    cursor.close();
                }
            }
        
        } else {
    
            // let DisplayName resolve the best email address to use
            Uri reqUri = Uri.withAppendedPath(Search.searchUri, String.valueOf(id));
            // For id 7 the URI is Search.searchUri with "/7" appended, which asks for that single
            // row.
            Cursor cursor = getContentResolver().query(reqUri, new String[] {"_id", "blob"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // Column 1 is "blob" in this query's projection; it is deserialized into a
                        // FeedEntry for DisplayName to read.
                        FeedEntry fe = (FeedEntry)Serializer.deserialize(cursor.getBlob(1));
                        DisplayName dname = new DisplayName(fe);
                        List unmamedEmails = dname.getValues(5);
                        if (unmamedEmails != null && (!unmamedEmails.isEmpty())) {
                            // the list alternates names and addresses
                            Iterator iter = unmamedEmails.iterator();
                            while (iter.hasNext()) {
                                iter.next();
                                String emailAddr = (String) iter.next();
                                if (!TextUtils.isEmpty(emailAddr)) {
                                    emailAddrs.add(emailAddr);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while decoding or reading is logged, and the addresses collected
                    // up to that point are still returned.
                    Z7Logger.severe("ContactSearch", "onItemClick", e);
                 } finally {
                    cursor.close();
                }
            }
        }
        return emailAddrs;
    }
}
