/*
 * Lets the user add one or more instant-messaging contacts to a single account. onCreate reads the
 * account id and the user's own address from the launching intent and looks up the account's
 * protocol name. It then sets up an autocompleting address field, a text watcher, an editor-action
 * listener and an invite button that starts disabled. inviteContacts splits the typed text into
 * RFC 822 addresses and passes each to getContactStatus, which compares it with the account's
 * existing contacts and the user's own address using a protocol-specific comparison. Addresses
 * already listed or equal to the user's own get a toast, and any other is added through the IM
 * session's content store; isValidEmail offers a format check that ICQ accounts relax to
 * digit-only ids.
 */
package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.ClientAccountManager;
import com.pelvitec.Z7.account2.ConnectionManager;
import com.pelvitec.account.proxy.AccountRecord;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.AlertDialogHandler;
import com.pelvitec.Z7.common.contract.Contacts;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddContactActivity extends Activity {
    private static final String[] NAME_PROJECTION = new String[] {
            "_id", "name"
    };

    /**
     * getContactStatus reads only username and toSubscriptionStatus from these columns, looked up
     * by name.
     */
    static final String[] ACCOUNT_PROJECTION = new String[] {
        "_id", "account", "username",
        "nickname", "toSubscriptionStatus", "fromSubscriptionStatus"
    };


    private static final String EMPTY_TAG = null;

    /**
     * Falls back to -1 when the launching intent carries no "accountId" extra.
     */
    private int accountId;

    private ConnectionManager inviteManager;

    AlertDialogHandler contactLoader;

    AutoCompleteTextView emailInput;

    private Pattern emailPattern;

    /**
     * Rebuilt from the shared pattern on every isValidEmail call.
     */
    private Matcher emailMatcher;

    /**
     * Name id of the account record. Every protocol test below is a prefix match on it, so it must
     * be set before getContactStatus or isValidEmail runs.
     */
    private String protocol;

    /**
     * The user's own address from the "from" extra; it is lowercased at each comparison, not when
     * stored.
     */
    private String fromAddress;

    Button inviteButton;


    ClientApplication app;

    private View.OnClickListener inviteClickListener = new AddContactClickListener(this);

    private TextWatcher textWatcher = new InviteTextWatcher(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ClientApplication) getApplication();
        // Session that inviteContacts uses to reach the account's content store and add contacts.
        inviteManager = app.createImSession(this);

        contactLoader = new AlertDialogHandler(this);
        emailPattern = Pattern
                .compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        // Runs before the views are wired, so protocol and fromAddress are ready for the
        // listeners.
        readIntentExtras(getIntent());
        setContentView(R.layout.im_add_contact_activity);
        this.setTitle(R.string.add_contact_title);
        emailInput = (AutoCompleteTextView) findViewById(R.id.email);
        EmailAutoCompleteAdapter adapter = new EmailAutoCompleteAdapter(this);
        emailInput.setAdapter(adapter);
        emailInput.addTextChangedListener(textWatcher);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Created on the UI thread, so the runnable posted below runs there, 500 ms after
        // onCreate, to bring up the keyboard for the address field.
        Handler handler = new Handler();
        Runnable r = new ShowEmailKeyboardRunnable(this, imm);
        emailInput.setOnEditorActionListener(new AddContactEditorListener(this));
        handler.postDelayed(r, 500);
        inviteButton = (Button) findViewById(R.id.invite);
        inviteButton.setText(R.string.button_done);
        inviteButton.setOnClickListener(inviteClickListener);
        inviteButton.setEnabled(false);

    }

    /**
     * Returns 0 when the address is free to add, 1 when the account already has it as a contact
     * with a known subscription status, and 2 when it matches the user's own address. The
     * own-address check runs last, so 2 wins over 1.
     */
    private int getContactStatus(String contact) {
            // The account id is an int, so it is concatenated into the selection rather than
            // bound.
            String select = "account=" + accountId;
            ContentResolver cr = this.getContentResolver();
            Cursor contactsCursor = cr.query(Contacts.contactsUri, ACCOUNT_PROJECTION, select, null, null);
        int status = 0;
        if (contactsCursor != null) {
            // protocol specific check for contact
            try {
                if (contactsCursor.moveToFirst()) {
                    int userNameIndex = contactsCursor.getColumnIndex("username");
                    int subscriptionStatusIndex = contactsCursor.getColumnIndex("toSubscriptionStatus");
                    do {
                        String userName = contactsCursor.getString(userNameIndex);
                        // The caller lowercases contact too, so these comparisons ignore case.
                        userName = userName.toLowerCase();
                        int toStatus = contactsCursor.getInt(subscriptionStatusIndex);
                        // unknown subscription status is 0. So filter out those.
                        if (toStatus != 0) {
                            // Yahoo uses isSameAddress, Gmail compares user parts only, and other
                            // protocols require an exact match; the first hit ends the scan.
                            if (protocol.startsWith("yahoo")) {
                                if (isSameAddress(userName, contact)) {
                                    status = 1;
                                    break;
                                }
                            } else if (protocol.startsWith("gmail")) {
                                if (isSameAddressLoose(userName, contact)) {
                                    status = 1;
                                    break;
                                }
                            } else {
                                if (userName.contentEquals(contact)) {
                                    status = 1;
                                    break;
                                }
                            }
                        }

                    } while (contactsCursor.moveToNext());
                }
            } finally {
                contactsCursor.close();
            }
        }
        // protocol specific check for user name
        if (protocol.startsWith("yahoo")) {
            if (isSameAddress(fromAddress.toLowerCase(), contact)) {
                status = 2;
            }
        } else if (protocol.startsWith("gmail")) {
            if (isSameAddressLoose(fromAddress.toLowerCase(), contact)) {
                status = 2;
            }
        } else {
            if (contact.equals(fromAddress.toLowerCase())) {
                status = 2;
            }
        }
        return status;
    }


    private String stripDomain(String address) {
        String user = address;
        int index = address.indexOf("@");
        if (index > 0) {
            user = user.substring(0, index);
        }
        return user;
    }

    public boolean isSameAddress(String address1, String address2) {
        if (address1.equals(address2)) {
            return true;
        }

        String user1 = stripDomain(address1).toLowerCase();
        String user2 = stripDomain(address2).toLowerCase();
        if (user1.equals(user2)) {
            if (address1.indexOf('@') < 0) {
                if (address2.indexOf("yahoo.") > 0 && address2.indexOf("yahoo.cn") < 0) {
                    return true;
                }
            } else {
                if (address1.indexOf("yahoo.") > 0 && address2.indexOf("yahoo.") > 0
                        && address1.indexOf("yahoo.cn") < 0 && address2.indexOf("yahoo.cn") < 0) {
                    return true;
                }

            }
        }

        return false;
    }

    public boolean isSameAddressLoose(String address1, String address2) {
        if (address1.equals(address2))
            return true;

        String user1 = stripDomain(address1).toLowerCase();
        String user2 = stripDomain(address2).toLowerCase();
        if (user1.equals(user2))
            return true;

        return false;
    }

    private void readIntentExtras(Intent intent) {
        this.accountId = intent.getIntExtra("accountId", -1);
        // The record must exist, since getNameId is called on it directly.
        AccountRecord accountRecord = ClientAccountManager.findAccountRecord(accountId, this);
        protocol = accountRecord.getNameId();
        fromAddress = intent.getStringExtra("from");
    }


    void inviteContacts() {
        boolean linkFailed = false;
        String emailText = null;
        // A null text becomes "", which tokenizes to no addresses, so nothing is added or shown.
        CharSequence chars = this.emailInput.getText();
        if(chars != null) {
            emailText = chars.toString();
        } else {
            emailText = "";
        }
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(emailText);
        String contact;

        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is hidden before any toast or finish.
        imm.hideSoftInputFromWindow(this.emailInput.getWindowToken(), 0);

        for (Rfc822Token token : tokens) {
            contact = token.getAddress();
            contact = contact.toLowerCase();
            switch(getContactStatus(contact)) {
            case 1: { // contact already in friend list
                Toast.makeText(this, getString(R.string.contact_already_invited), Toast.LENGTH_LONG).show();
                linkFailed = true;
                break;
            }
            case 2: { // contact is the user himself
                Toast.makeText(this, getString(R.string.invited_own_account), Toast.LENGTH_LONG).show();
                linkFailed = true;
                break;
            }
            default:
                inviteManager.getContentStore(accountId).buddy(contact).add(null); // add contact
                break;
            }
            // linkFailed is never reset, so finish is called after each accepted address only
            // until some address has been rejected.
            if(!linkFailed) {
                finish();
            }

        }


    }

    final boolean isValidEmail(String email) {
        emailMatcher = emailPattern.matcher(email);

        // For ICQ a digits-only string also passes, e.g. "123456789" is valid there but rejected
        // for other protocols.
        if ((protocol.startsWith("icq")) && (emailMatcher.matches() || TextUtils.isDigitsOnly(email))) {
            return true;
        }

        return emailMatcher.matches();
    }

}
