/*
 * Runs the compose screen for a new email, a reply, a reply-all, a forward or a draft. onCreate
 * gathers the starting field values from one of several sources: a parcelled ContentValues, a
 * mailto URI, the standard share extras, or a quoted copy of an original message. initFromIntent
 * then either reuses a draft URI kept in the saved state or asks the account's MailService to
 * insert a new draft. Once messageUri is known, loadMessage fills the views from a cursor on that
 * draft, builds the account spinner, and adds signatures and any picked recipients. onPause writes
 * the views back as a draft when a content hash has moved. Sending saves the draft once more,
 * hands it to MailService.checkExists, then clears messageUri and sets mailSent so later pauses
 * don't save it again.
 */
package com.pelvitec.Z7.app.email;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView.Validator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.FileBrowserActivity;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.app.content.CursorHandler;
import com.pelvitec.Z7.app.content.ProjectionFactory;
import com.pelvitec.Z7.app.content.Projection;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.app.widget.ListAdapterLinearLayout;
import com.pelvitec.Z7.common.StorageUtils;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.util.HtmlUtils;
import com.pelvitec.Z7.account2.HandlerCallback;
import com.pelvitec.Z7.account2.AccountService;
import com.pelvitec.Z7.mail.service.AttachmentInfoBuilder;
import com.pelvitec.Z7.mail.service.EmailDataHolder;
import com.pelvitec.Z7.mail.service.MailService;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * accountManager, messageHandler, appLockEnabled and onAccountRemoved are not declared here and
 * come from Z7AppBaseActivity; the editor relies on them for mail engines, callback loopers and
 * account removal.
 */
public class EmailEditor extends Z7AppBaseActivity {
    /**
     * Values stored as org_action in a draft; loadOriginalMessage handles only REPLY, REPLY_ALL
     * and FORWARD, and RESEND is produced only by resolveActionMode.
     */
    public static final int MESSAGE_ACTION_NONE = 0;
    public static final int MESSAGE_ACTION_REPLY = 1;
    public static final int MESSAGE_ACTION_REPLY_ALL = 2;
    public static final int MESSAGE_ACTION_FORWARD = 3;
    public static final int MESSAGE_ACTION_RESEND = 4;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, and a
     * provisioning result only finishes the editor.
     */
    private static final int ACTIVITY_GET_RECIPIENT_EMAIL = 2;
    private static final int ACTIVITY_GET_RECIPIENT_CONTACT = 3;
    private static final int ACTIVITY_GET_RECIPIENT_GROUP = 4;
    private static final int ACTIVITY_GET_ATTACHMENT = 5;
    private static final int ACTIVITY_PROVISIONIG = 6;
    private static final String LOG_TAG = "EmailEditor";
    /**
     * Dialog ids passed to showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_INVALID_EMAIL = 6;
    private static final int DIALOG_ATTACHMENT_TOO_LARGE = 7;
    private static final int DIALOG_SUBSCRIPTION_EXPIRED = 14;
    /**
     * Intent extra holding a ready ContentValues; when present, onCreate takes it as it is and
     * skips building values from account_id and message_action.
     */
    private static final String INTENT_EXTRA_CONTENT_VALUES_INSTANCE = "cv";
    /**
     * Bundle keys written in onSaveInstanceState and read back in initFromIntent and
     * onRestoreInstanceState.
     */
    private static final String BUNDLE_EXTRA_MESSAGE_URI = "uri";
    private static final String BUNDLE_EXTRA_SHOW_BCC = "show_bcc";
    private static final String BUNDLE_EXTRA_SHOW_QUOTED = "show_quoted";
    private static final String BUNDLE_EXTRA_FOCUS = "focus";
    private static final String BUNDLE_EXTRA_HASH = "hash";
    /**
     * Parallel to accountKeys: each spinner row maps account_name into text1 and account_id into
     * account_icon through AccountSpinnerSimpleAdapter.
     */
    private static final int[] accountViewIds = {R.id.text1, R.id.account_icon};
    private static final String[] accountKeys = {"account_name", "account_id"};
    /**
     * Shared column mapping for EmailColumn, used both as the projection of the draft query and to
     * read that cursor through CursorHandler.
     */
    private static Projection<EmailColumn> projectionProvider = ProjectionFactory.create(EmailColumn.class);
    /**
     * The action the draft answers; it is reread from the draft row in loadMessage and saveDraft,
     * and any value other than NONE locks the account spinner.
     */
    int originalAction = MESSAGE_ACTION_NONE;
    /**
     * URI of the draft row being edited; its last path segment is used as the numeric email_id in
     * attachment queries, and sendEmail sets it to null.
     */
    Uri messageUri; //Shoud be package visible.
    /**
     * Starts at 1 and takes folder_id from the start values when they carry it.
     */
    int folderId = 1; //Should be package visible.
    private int folderSpecialId = 0;
    int originalMessageId = 0;
    private int currentAccountId = 0;
    private boolean initialized = false;
    /**
     * Stays -1 until the start values carry has_attachments; only a positive count makes
     * setupAttachmentList copy the original's attachments and appendAttachmentUris include them in
     * the hash.
     */
    private int attachmentCount = -1;
    /**
     * Account rows from AppUtility.queryAccounts; column 1 is read as the account id and column 2
     * as its display name. It is requeried by ensureAccountCursor, deactivated in onStop and
     * closed in onDestroy.
     */
    private Cursor accountCursor;
    /**
     * Set once sendEmail hands the draft off; it stops onPause from saving and stops
     * sendEmailAction from sending twice.
     */
    private boolean mailSent = false;
    /**
     * forceDraftSave makes onPause save no matter what the hash says; skipDraftCheck, when saving
     * is not forced, stops onPause from saving at all.
     */
    boolean forceDraftSave = false;
    boolean skipDraftCheck = false;
    /**
     * Cursor over the draft row; created on the first loadMessage and requeried on later ones.
     */
    private CursorHandler messageData;
    private EditText bodyEditText;
    private EditText originalBodyEditText;
    private EditText subjectEditText;
    private MultiAutoCompleteTextView toRecipients;
    private MultiAutoCompleteTextView ccRecipients;
    private MultiAutoCompleteTextView bccRecipients;
    private View bccView;
    private WebView quotedTextView;
    private Spinner accountSpinner;
    private Spinner prioritySpinner;
    private int untitledAttachmentCount = 0;
    /**
     * Addresses returned by a picker in onActivityResult, held until the next loadMessage appends
     * them to the focused recipient field.
     */
    private String pendingRecipients = null;
    /**
     * View id saved as focused; loadMessage uses it once in place of the current focus and then
     * resets it to 0.
     */
    private int pendingFocusId;
    protected boolean restoring;
    private AttachmentAdapter attachmentAdapter = null;
    private ContactSuggestionAdapter recipientAdapter;

    /**
     * Given to each AttachmentAdapter built in setupAttachmentList, so that removing a row calls
     * back into this editor.
     */
    private PositionCallback removeListener = new EditorAttachmentRemoveCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appLockEnabled = true;

        ensureAccountCursor();
        if (accountCursor.getCount() == 0) {
            launchProvisioning();
        } else {
            //Init intent and messages
            ContentValues values;
            Intent intent = getIntent();
            // A parcelled ContentValues replaces every other start extra, so account_id,
            // message_action and folder_special_id are then not read here.
            if (intent.hasExtra(INTENT_EXTRA_CONTENT_VALUES_INSTANCE)) {
                Z7Logger.warning(LOG_TAG, "ContentValues from Intent!");
                values = intent.getParcelableExtra(INTENT_EXTRA_CONTENT_VALUES_INSTANCE);
            } else {
                values = new ContentValues();
                if (intent.hasExtra("account_id")) {
                    values.put("account_id", intent.getIntExtra("account_id", 0));
                } else {
                    // With no account_id extra, the first account row is the default; column 1
                    // holds its id.
                    accountCursor.moveToFirst();
                    currentAccountId = accountCursor.getInt(1);
                    values.put("account_id", currentAccountId);
                }
                // For a reply, reply-all or forward, the original row supplies the recipients,
                // subject, quoted body, account and folder, and its account replaces the
                // account_id put above.
                final int messageAction = intent.getIntExtra("message_action", MESSAGE_ACTION_NONE);
                if (messageAction != MESSAGE_ACTION_NONE) {
                    // Is -1 when the extra is missing; the query then finds no row and
                    // loadOriginalMessage returns without adding anything.
                    long messageId = intent.getLongExtra("orig_message_id", -1);
                    loadOriginalMessage(messageId, messageAction, values);
                }
                if (intent.hasExtra("folder_special_id")) {
                    values.put("folder_special_id", intent.getIntExtra("folder_special_id", 
                                                                -1));
                }
            }

            initFromIntent(savedInstanceState, values);
            checkSubscription();
        }
    }

    /**
     * Reuses the incoming intent, extras included, and points it at Provisioning with filter 1;
     * finish then removes the editor from the back stack.
     */
    private void launchProvisioning() {
        Z7Logger.info(LOG_TAG, "No accounts, launching provisioning.");
        Intent intent = getIntent();
        intent.setClass(getApplicationContext(), Provisioning.class);
        intent.putExtra("filter", 1);
        startActivity(intent);
        finish();
    }

    private void checkSubscription() {
        // Only accounts that need a subscription are checked. An expired one shows the renew
        // dialog; otherwise the hash of SUBSCRIPTION_EXPIRED_ERROR is passed to
        // SubscriptionStatus.handleSubscriptionError.
        if (SubscriptionStatus.isSubscriptionRequired(this, currentAccountId)) {
            boolean isExpired = SubscriptionStatus.isExpired(this);
            Z7Logger.fine(LOG_TAG, "Subscription expired: " + isExpired);

            if (isExpired) {
                showDialog(DIALOG_SUBSCRIPTION_EXPIRED);
            } else {
                SubscriptionStatus.handleSubscriptionError(ErrorCode.SUBSCRIPTION_EXPIRED_ERROR.hashCode(), this, true);
            }
        }
    }

    /**
     * Fills values with what a reply, reply-all or forward of messageId starts from: org_action,
     * org_id, recipients, a prefixed subject, a quoted body, account_id and folder_id. A failed
     * lookup returns early and leaves values as they were. An unknown action returns after
     * org_action and org_id are stored. As a side effect, an unread original is marked read
     * through its own account's MailService.
     */
    private void loadOriginalMessage(long messageId, int messageAction, ContentValues values) {
        if (messageAction == MESSAGE_ACTION_NONE) {
            return;
        }

        // Column order matters: the values are read back below by index, 0 to 12.
        String[] projection = {"subject", "body", "html_body", "account_id", "_from", "reply_to",
                                "_to", "cc", "importance", "folder_id", "has_attachments",
                                "delivery_time", "is_unread"};
        Cursor origCursor = null;
        String subject, body, emailHtmlBody, from, replyTo, origTo, origCc;
        int accountId, folderId, hasAttachments, origImportance;
        Date divideDate;
        boolean isUnread;
        try {
            // The id is joined into the selection; it comes from a long, so it can only hold
            // digits and a sign.
            origCursor = getContentResolver().query(
                    Emails.emailsUri, projection, "_id=" + messageId, null, null);

            if (origCursor.moveToFirst()) {
                subject = getStringOrEmpty(origCursor, 0);
                body = getStringOrEmpty(origCursor, 1);
                emailHtmlBody = getStringOrEmpty(origCursor, 2);
                accountId = origCursor.getInt(3);
                from = getStringOrEmpty(origCursor, 4);
                replyTo = getStringOrEmpty(origCursor, 5);
                origTo = getStringOrEmpty(origCursor, 6);
                origCc = getStringOrEmpty(origCursor, 7);
                origImportance = origCursor.getInt(8);
                folderId = origCursor.getInt(9);
                hasAttachments = origCursor.getInt(10);

                // delivery_time is treated as epoch milliseconds and becomes the Sent line of the
                // quote.
                long divideTs = origCursor.getLong(11);
                divideDate = new Date(divideTs);
                isUnread = (origCursor.getInt(12) != 0);
            } else {
                Z7Logger.warning(LOG_TAG, "Couldn't find original message");
                return;
            }
        } catch (Exception e) {
            Z7Logger.warning(LOG_TAG, "Failed loading original messsage data", e);
            return;
        } finally {
            if (origCursor != null) {
                origCursor.close();
            }
        }

        // Gives a long date and a short time in the device locale, separated by one space.
        String origSent = DateFormat.getDateInstance(DateFormat.LONG).format(divideDate) + " "
                + DateFormat.getTimeInstance(DateFormat.SHORT).format(divideDate);

        // These are stored before the switch, so they stay set even when the action is unknown.
        values.put("org_action", messageAction);
        values.put("org_id", (int)messageId);
        String sbjPrefix, bodyPrefix;
        Resources resources = getResources();
        switch (messageAction) {
        case MESSAGE_ACTION_REPLY:
            // A reply goes to Reply-To when it is set, else to the sender.
            values.put("_to", TextUtils.isEmpty(replyTo) ? from : replyTo);

            sbjPrefix = resources.getString(R.string.email_reply_subject_prefix);
            bodyPrefix = resources.getString(R.string.email_reply_body_prefix);
            break;

        case MESSAGE_ACTION_REPLY_ALL:
            // Reply-all merges the original To list with the reply address and drops repeats; an
            // empty Cc is stored as empty text, so cc is always present.
            values.put("_to", mergeRecipients(origTo,
                    TextUtils.isEmpty(replyTo) ? from : replyTo));
            if (!TextUtils.isEmpty(origCc)) {
                values.put("cc", origCc);
            } else {
                values.put("cc", "");
            }

            sbjPrefix = resources.getString(R.string.email_reply_subject_prefix);
            bodyPrefix = resources.getString(R.string.email_reply_body_prefix);
            break;

        case MESSAGE_ACTION_FORWARD:
            // A forward leaves the recipients empty but carries the attachment flag, which
            // initFromIntent reads into attachmentCount, and the importance.
            values.put("has_attachments", hasAttachments);
            values.put("importance", origImportance);

            sbjPrefix = resources.getString(R.string.email_forward_subject_prefix);
            bodyPrefix = resources.getString(R.string.email_forward_body_prefix);
            break;

        default:
            Z7Logger.warning(LOG_TAG, "Unknown MESSAGE_ACTION:" + messageAction);
            return;
        }

        // True only for reply-all, since org_action was just put. In that case the account's own
        // address is stripped from To and Cc unless the account sent the original.
        boolean oldReply = values.containsKey("org_action")
                && (values.getAsInteger("org_action") == MESSAGE_ACTION_REPLY_ALL);
        if (oldReply) {
            ensureAccountRecipient(values, from, accountId);
        }

        // The prefix is added only when the subject doesn't already start with it, ignoring case,
        // so a reply to a reply keeps a single prefix. Example with prefix X: the subject "x
        // Lunch" stays as it is, and "Lunch" becomes "X Lunch".
        String subjectPrefix = subject.toLowerCase().startsWith(
                        sbjPrefix.toLowerCase()) ? "" : sbjPrefix + " ";
        values.put("subject", subjectPrefix + subject);

        // An HTML body wins over the plain one and is turned into text. CRLF is replaced before
        // lone CR; in the other order each CRLF would become two newlines.
        String origBody = TextUtils.isEmpty(emailHtmlBody) ? body
                : HtmlUtils.toPlainText(emailHtmlBody);

        origBody = origBody.replaceAll("\r\n", "\n");
        origBody = origBody.replaceAll("\r", "\n");

        // The quote header is built from the unprefixed subject and the original sender, and the
        // original text follows it.
        values.put("body", buildQuotedText(getResources(), subject, from, origTo, origCc, origSent,
                        bodyPrefix).append(origBody).toString());
        // The original's account and folder replace any account_id the caller put in values.
        values.put("account_id", accountId);
        values.put("folder_id", folderId);

        if (isUnread) {
            // Uses the engine of the original's account, which may differ from the one selected in
            // the editor.
            MailService mailService = accountManager.getEngine(accountId);
            mailService.getMessageActions(messageId, folderId).markRead();
        }
    }

    /**
     * Example with prefix P, sender F, date D and subject S, with To and Cc empty: "\n\nP\n", then
     * "\n<From> F\n<Sent> D\n<Subject> S", then two newlines, one from appendHeaders and one here.
     * The leading blank lines put the quote below the space for new text.
     */
    public static StringBuilder buildQuotedText(Resources resources, String orgSubject, String sender,
            String orgTo, String orgCc, String orgSent, String prefix) {

        StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append("\n\n");
        bodyBuilder.append(prefix);
        bodyBuilder.append('\n');
        appendHeaders(bodyBuilder, resources, sender, orgSent, orgTo, orgCc, orgSubject).append('\n');

        return bodyBuilder;
    }

    /**
     * Looks up the account's own address. Unless the first address of the original sender equals
     * it, ignoring case, the address is removed from _to and cc so a reply-all doesn't go back to
     * the account itself. When no account row is found, values stay unchanged. The local cursor
     * hides the field of the same name and is closed here.
     */
    private void ensureAccountRecipient(ContentValues values, String from, int accountId) {
        Cursor accountCursor = getContentResolver().query(
                Accounts.accountsUri, new String[] {"email"}, "account_id=" + accountId, null, null);
        try {
            if (!accountCursor.moveToFirst()) {
                return;
            }

            String accountEmail = accountCursor.getString(0);
            String fromAddress = null;
            // A null sender is tokenized as empty text, giving no address, so the account address
            // is removed.
            Rfc822Token[] origFromAddress = Rfc822Tokenizer.tokenize(from != null ? from : "");
            if (origFromAddress.length > 0) {
                fromAddress = origFromAddress[0].getAddress();
            }

            if ((fromAddress == null) || (!fromAddress.equalsIgnoreCase(accountEmail))) {
                removeAddress(values, "_to", accountEmail);
                removeAddress(values, "cc", accountEmail);
            }
        } finally {
            if (accountCursor != null) {
                accountCursor.close();
            }
        }
    }

    /**
     * Turns SQL NULL into empty text so later string work needs no null checks.
     */
    private String getStringOrEmpty(Cursor c, int colIndex) {
        String str = c.getString(colIndex);
        return (str == null ? "" : str);
    }

    /**
     * Sets the content view and wires every field, but only for the edit, insert, send, sendto and
     * view actions or the app's own send-to action. Any other action finishes the activity before
     * any view is looked up. For edit, the intent data is the draft URI. For the others, the start
     * values are completed from the intent, and a draft is either recovered from the saved state
     * or inserted anew.
     */
    protected void initFromIntent(Bundle savedInstanceState, ContentValues extraValues) {
        Intent intent = getIntent();
        String action = intent.getAction();
        Z7Logger.fine(LOG_TAG, "EmailEditor " + action + " data:" + intent.getData() + "extras:"
                + intent.getExtras());

        // Must come before setContentView, because a window feature can't be requested once the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.email_editor);

        if (Intent.ACTION_EDIT.equals(action)) {
            Z7Logger.finest(LOG_TAG, "EmailEditor EDIT:" + intent.getData());
            messageUri = intent.getData();
        } else if (Intent.ACTION_INSERT.equals(action) || Intent.ACTION_SENDTO.equals(action)
                || Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)
                || "com.valrevio.Z7.ACTION_SENDTO_EMAIL".equals(action)) {
            ContentValues values = extraValues;
            // Copies the origin and folder hints out of the start values; folder_special_id is
            // removed so it isn't written into the inserted draft.
            if (values.containsKey("folder_id")) {
                folderId = values.getAsInteger("folder_id");
            }
            if (values.containsKey("folder_special_id")) {
                folderSpecialId = values.getAsInteger("folder_special_id");
                values.remove("folder_special_id");
            }
            if (values.containsKey("org_action")) {
                originalAction = values.getAsInteger("org_action");
            }
            if (values.containsKey("org_id")) {
                originalMessageId = values.getAsInteger("org_id");
            }

            Uri mailto = intent.getData();
            // Parses mailto: data, with the scheme matched in any case, into the fields MailTo
            // offers; these replace the ones taken from an original message.
            if (mailto != null && mailto.toString().toLowerCase().startsWith("mailto:")) {
                MailTo mt = MailTo.parse(mailto.toString());
                if (mt.getTo() != null) {
                    values.put("_to", mt.getTo());
                }
                if (mt.getCc() != null) {
                    values.put("cc", mt.getCc());
                }
                if (mt.getSubject() != null) {
                    values.put("subject", mt.getSubject());
                }
                if (mt.getBody() != null) {
                    values.put("body", mt.getBody());
                }
                // MailTo has no bcc getter, so bcc is cut out by hand: from after "bcc=" to the
                // next '&' or the end, then URL-decoded. Example:
                // "mailto:a@x?bcc=b%40y&subject=Hi" gives "b@y". The search runs on the lowercased
                // string and the cut on the original one, which has the same indexes.
                int bcc = mailto.toString().toLowerCase().indexOf("bcc=");
                int length = "bcc=".length();

                if (bcc > 0) {
                    int end = mailto.toString().indexOf('&', bcc + length);
                    values.put("bcc", Uri.decode(mailto.toString().substring(
                                        bcc + length, (end > 0) ? end : mailto.toString().length())));

                }
            }
            // Addresses from the standard share extras are appended after any mailto addresses,
            // while the subject and body extras overwrite.
            appendAddressExtra(values, intent, "_to", "android.intent.extra.EMAIL");
            appendAddressExtra(values, intent, "cc", "android.intent.extra.CC");
            appendAddressExtra(values, intent, "bcc", "android.intent.extra.BCC");
            copyStringExtra(values, intent, "subject", "android.intent.extra.SUBJECT");
            copyStringExtra(values, intent, "body", "android.intent.extra.TEXT");

            // After a recreate the draft already exists, so its URI is reused instead of inserting
            // a second draft, and a shared stream is attached to it at once.
            if (savedInstanceState != null
                    && savedInstanceState.containsKey(BUNDLE_EXTRA_MESSAGE_URI)) {
                messageUri = Uri.parse(savedInstanceState.getString("uri"));
                Z7Logger.finest(LOG_TAG, "Uri fetched. " + messageUri);

                handleSendStream(intent, action);
            } else {
                // A fresh draft is inserted from the start values; the result comes back through
                // EmailEditorDraftCallback on the looper of messageHandler, and this branch itself
                // does not set messageUri.
                int accountId = values.getAsInteger("account_id");

                accountManager.getEngine(accountId).insertEmail(
                        toEmailValues(values),
                        new HandlerCallback(messageHandler.getLooper(),
                                new EmailEditorDraftCallback(this, intent, action, accountId)));
            }
            // Among the values onCreate builds, only a forward puts has_attachments; in the other
            // cases attachmentCount stays -1.
            Integer origHasAttachments = values.getAsInteger("has_attachments");
            if (origHasAttachments != null) {
                attachmentCount = origHasAttachments;
            }
        } else {
            Z7Logger.severe(LOG_TAG, "Unknown action " + action + ", exiting");
            finish();
            return;
        }

        bodyEditText = (EditText) findViewById(R.id.email_body);

        // Holds the quoted original when editing it is turned off; it stays hidden and read-only
        // until loadMessage fills it.
        originalBodyEditText = (EditText) findViewById(R.id.original_email_body);
        originalBodyEditText.setVisibility(View.GONE);
        originalBodyEditText.setEnabled(false);

        subjectEditText = (EditText) findViewById(R.id.email_subject);
        toRecipients = (MultiAutoCompleteTextView) findViewById(R.id.to_auto_complete);
        ccRecipients = (MultiAutoCompleteTextView) findViewById(R.id.cc_auto_complete);
        bccRecipients = (MultiAutoCompleteTextView) findViewById(R.id.bcc_auto_complete);
        // bccView is the same view as bccRecipients, looked up again as a plain View.
        bccView = findViewById(R.id.bcc_auto_complete);
        quotedTextView = (WebView) findViewById(R.id.quoted_text);
        accountSpinner = (Spinner) findViewById(R.id.spinner_account);
        prioritySpinner = (Spinner) findViewById(R.id.spinner_priority);

        // One watcher instance listens to all five text fields.
        TextWatcher watcher = new EmailEditorTextWatcher(this);
        bodyEditText.addTextChangedListener(watcher);
        subjectEditText.addTextChangedListener(watcher);
        toRecipients.addTextChangedListener(watcher);
        ccRecipients.addTextChangedListener(watcher);
        bccRecipients.addTextChangedListener(watcher);

        // The three recipient fields share one suggestion adapter and one validator;
        // Rfc822Tokenizer splits their text so each suggestion applies to one address.
        recipientAdapter = new ContactSuggestionAdapter(this);
        Validator validator = new EmailEditorValidator(this);

        toRecipients.setAdapter(recipientAdapter);
        toRecipients.setTokenizer(new Rfc822Tokenizer());
        toRecipients.setValidator(validator);
        ccRecipients.setAdapter(recipientAdapter);
        ccRecipients.setTokenizer(new Rfc822Tokenizer());
        ccRecipients.setValidator(validator);
        bccRecipients.setAdapter(recipientAdapter);
        bccRecipients.setTokenizer(new Rfc822Tokenizer());
        bccRecipients.setValidator(validator);

        // Order matters: getImportanceValue and populateFields map positions 0, 1 and 2 to
        // importance 7, 5 and 3.
        String[] priorities = new String[3];
        priorities[0] = getString(R.string.email_priority_high);
        priorities[1] = getString(R.string.email_priority_normal);
        priorities[2] = getString(R.string.email_priority_low);
        ArrayAdapter priorityAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,
                priorities);
        priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prioritySpinner.setOnItemSelectedListener(new EmailEditorPriorityListener(this));

        prioritySpinner.setVisibility(View.VISIBLE);
        prioritySpinner.setAdapter(priorityAdapter);

        if (extraValues.containsKey("account_id")) {
            currentAccountId = extraValues.getAsInteger("account_id");
        }

        // A rebuilt screen starts as unsent.
        mailSent = false;

        Button sendButton = (Button) findViewById(R.id.send);
        sendButton.setOnClickListener(new EmailEditorSendClickListener(this));

        Button saveButton = (Button) findViewById(R.id.save_as_draft);
        saveButton.setOnClickListener(new EmailEditorDiscardClickListener(this));
        
        Button button = (Button) findViewById(R.id.discard);
        button.setOnClickListener(new EmailEditorCancelClickListener(this));
    }


    /**
     * Attaches EXTRA_STREAM only for ACTION_SEND; attachUri saves the attachment against
     * messageUri, so messageUri has to be set first.
     */
    void handleSendStream(Intent intent, String action) {
        // Attach the stream passed with ACTION_SEND.
        if (Intent.ACTION_SEND.equals(action) && intent.hasExtra(Intent.EXTRA_STREAM)) {
            Uri uri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                attachUri(uri);
            }
        }
    }

    /**
     * Builds the attachment list, then loads the draft into the views; messageUri must already
     * point at the draft, since both steps read it.
     */
    void refreshForAccount(int accountId) {
        setupAttachmentList(accountId);
        loadMessage();
    }

    /**
     * Copies a string extra only when its key is present, overwriting what values holds. A present
     * key whose value getStringExtra returns as null, as happens for a non-string value, becomes
     * empty text.
     */
    private void copyStringExtra(ContentValues values, Intent intent, String valueKey, String intentKey) {
        if (intent.hasExtra(intentKey)) {
            String str = intent.getStringExtra(intentKey);
            if (str == null) {
                Z7Logger.fine(LOG_TAG, "null data in " + intentKey);
                str = "";
            }
            values.put(valueKey, str);
        }
    }

    /**
     * Appends the extra's addresses to what values already holds for the key, with "; " after each
     * non-empty part. The extra may be a string array or a single string. Example: existing "a@x"
     * and the array {"b@y","c@z"} give "a@x; b@y, c@z; ".
     */
    private void appendAddressExtra(ContentValues values, Intent intent, String valueKey, String intentKey) {
        if (intent.hasExtra(intentKey)) {
            String prevAddress;
            StringBuilder sb = new StringBuilder();
            
            if (values.containsKey(valueKey)) {
                prevAddress = values.getAsString(valueKey);
            } else {
                prevAddress = "";
            }
            
            sb.append(prevAddress != null ? (prevAddress) : "");
            if (sb.length() > 0) {
                sb.append("; ");
            }
            
            String[] addressArray = intent.getStringArrayExtra(intentKey);
            String addressToAppend = (addressArray != null) ? joinArray(addressArray)
                    : intent.getStringExtra(intentKey);
            if (addressToAppend == null) {
                Z7Logger.fine(LOG_TAG, "null data in " + intentKey);
                addressToAppend = "";
            }
            sb.append(addressToAppend);
            
            if (addressToAppend.length() > 0) {
                sb.append("; ");
            }
            
            values.put(valueKey, sb.toString());
        }
    }

    /**
     * Relies on the "[a, b]" form of Arrays.toString and strips the brackets: {"a@x","b@y"} gives
     * "a@x, b@y", and an empty array gives empty text. A null element is printed as "null".
     */
    public static String joinArray(Object[] sArray) {
        String str = Arrays.toString(sArray);
        return str.substring(1, str.length() - 1);
    }

    /**
     * Tries three sources in turn: the map of the spinner's selected row, the account cursor row
     * at the spinner's position (position 0 when there is no spinner), then the intent's
     * account_id. Returns 0 when none gives an id; saveDraft and sendEmail treat 0 as no account.
     */
    final int getSelectedAccountId() {
        int accountId = 0;
        if (accountCursor == null) {
            Z7Logger.warning(LOG_TAG, "Account cursor is not ready");
            accountId = getIntent().getIntExtra("account_id", 0);
        } else {
            int accountPosition = 0;
            Object selected = null;
            if (accountSpinner != null) {
                accountPosition = accountSpinner.getSelectedItemPosition();
                selected = accountSpinner.getSelectedItem();
            }
            if (selected instanceof Map) {
                // Spinner rows are the maps built in loadAccountSpinner, which hold the id as a
                // string.
                accountId = Integer.parseInt(String.valueOf(((Map<?, ?>) selected).get("account_id")));
            } else if (accountCursor.moveToPosition(accountPosition)) {
                accountId = accountCursor.getInt(1);
            } else {
                Z7Logger.warning(LOG_TAG, "Account cursor is not ready");
                accountId = getIntent().getIntExtra("account_id", 0);
            }
        }

        return accountId;
    }

    /**
     * Lists the accounts whose service supports "compose" and selects preferedAccountId when it is
     * among them. Returns that id, or 0 when it is 0 or not listed; the first row is then
     * selected. With no listable account the activity finishes. The spinner is locked when it has
     * one row or the draft replies to or forwards a message. The account cursor is left on the
     * preferred row.
     */
    private int loadAccountSpinner(int preferedAccountId) {
        List<Map<String, String>> dataList = new LinkedList<Map<String, String>>();

        int preferedSelection = 0;
        int preferedPosition = 0;
        int accountId = 0;
        int id = 0;

        if (accountCursor.getCount() > 0 && accountCursor.moveToFirst()) {
            do {
                id = accountCursor.getInt(1);
                // Accounts that have no service are skipped.
                AccountService accSer = accountManager.getAccount(id);

                if(accSer != null) {
                    if (accSer.getSupportedFeatures(256).isSupported("compose")) {
                        String name = accountCursor.getString(2);
                        Map<String, String> item = new HashMap<String, String>(2);
                        item.put("account_id", Integer.toString(id));
                        item.put("account_name", name);

                        if (preferedAccountId != 0 && preferedAccountId == id) {
                            // preferedSelection indexes the filtered list used by the spinner,
                            // while preferedPosition indexes the unfiltered cursor; they differ
                            // when earlier accounts were skipped. Example: accounts 10 (no
                            // compose), 11 and 12 with preference 12 give selection 1 and position
                            // 2.
                            preferedSelection = dataList.size();
                            accountId = id;
                            preferedPosition = accountCursor.getPosition();
                        }
                        dataList.add(item);
                    }
                }
            } while (accountCursor.moveToNext());
        }

        if (dataList.size() == 0) {
            Z7Logger.warning(LOG_TAG, "No accounts for sending email");
            finish();
        } else {
            SimpleAdapter adapter = new AccountSpinnerSimpleAdapter(this, dataList,
                    R.layout.email_editor_account_spinner, accountKeys, accountViewIds);

            adapter
                    .setDropDownViewResource(R.layout.email_account_spinner_item);
            accountSpinner.setAdapter(adapter);
            accountSpinner.setVisibility(View.VISIBLE);
            accountSpinner.setSelection(preferedSelection);
            // onAccountRemoved reads this locked state to decide whether removing the current
            // account ends the editor.
            if (dataList.size() == 1 || originalAction != MESSAGE_ACTION_NONE) {
                accountSpinner.setClickable(false);
                accountSpinner.setBackgroundResource(android.R.drawable.btn_default);
            }
            accountCursor.moveToPosition(preferedPosition);
        }

        return accountId;
    }

    @Override
    protected void onDestroy() {
        // Nulling the field makes getSelectedAccountId fall back to the intent's account_id from
        // then on.
        if (accountCursor != null) {
            accountCursor.close();
            accountCursor = null;
        }
        super.onDestroy();
    }

    /**
     * Copies the original message's attachments into the draft when a forward carried some and the
     * editor wasn't opened from drafts. Then shows the draft's attachments through a managed
     * cursor. messageUri's last path segment must be numeric, because it is parsed as the new
     * email id.
     */
    private void setupAttachmentList(int accountId) {
        ListAdapterLinearLayout attachmentListLayout = (ListAdapterLinearLayout) findViewById(R.id.attached_files_layout);
        attachmentListLayout.enableCollapsing(R.id.collapser_button, R.drawable.email_icon_drop02,
                R.drawable.email_icon_drop01, new int[] {R.id.hidden_rows},
                new int[] {R.id.attachment_remove});
        String[] projection = new String[] {"_id", "file_name", "size", "est_size", "mime_type",
                                             "uri", "display_name" };

        String query = messageUri.getLastPathSegment();

        if (attachmentCount > 0
                && !isFromDrafts()) {

            copyOriginalAttachments(accountId, Integer.parseInt(query), originalMessageId);
        }

        // Managed, so the activity requeries and closes it along with its own lifecycle.
        Cursor c = queryAttachments(projection, query, true);
        attachmentAdapter = new AttachmentAdapter(this, c, R.layout.attachment_list_item_editor, true);
        attachmentAdapter.setListener(removeListener);
        attachmentListLayout.setAdapter(attachmentAdapter);
    }

    /**
     * Copies the attachment metadata of email orgId, in pos order, into the draft through
     * MailService.saveAttachment against messageUri. Before each one it checks the draft, by
     * newEmailId, for a row with the same file name. Finding one stops the whole copy, so the
     * attachments after it are not added either; a repeated call therefore adds nothing. Sizes are
     * read as int and widened to Long.
     */
    private void copyOriginalAttachments(int accountId, int newEmailId, int orgId) {
        MailService mailService = accountManager.getEngine(accountId);
        String[] projection = new String[] {"_id", "file_name", "size", "est_size", "uri", "status",
                                             "display_name"};
        String selection = "email_id=" + orgId;
        Cursor orgCursor = getContentResolver().query(Attachments.attachmentsUri, projection,
                                                       selection, null, "pos ASC");
        if (orgCursor == null) {
            return;
        }

        try {
            int count = orgCursor.getCount();
            if (count == 0) {
                stopManagingCursor(orgCursor);
                orgCursor.close();
                return;
            }

            orgCursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                String fileName = orgCursor.getString(1);

                // The file name is passed as a bound argument, so quotes in it can't break the
                // selection.
                String afpSel = "email_id=" + newEmailId + " AND file_name=? ";
                String[] afpArgs = new String[] {String.valueOf(fileName)};
                Cursor afpCursor = getContentResolver().query(
                                        Attachments.attachmentsUri, new String[] {"_id"}, afpSel, afpArgs, "pos ASC");
                if (afpCursor != null) {
                    try {
                        if (afpCursor.getCount() != 0) {
                            Z7Logger.warning(LOG_TAG, "Orig attachment already exists: "
                                    + fileName);
                            return;
                        }
                    }  finally {
                        afpCursor.close();
                    }
                }

                AttachmentInfoBuilder attInfo = new AttachmentInfoBuilder();
                attInfo.setFileName(fileName);
                attInfo.setSize(Long.valueOf(orgCursor.getInt(2)));
                attInfo.setEstimatedSize(Long.valueOf(orgCursor.getInt(3)));
                attInfo.setDisplayName(orgCursor.getString(6));

                String orgUri = orgCursor.getString(4);
                int status = orgCursor.getInt(5);

                // The original's URI is copied only when its status is 4 and folderSpecialId is 5;
                // otherwise the copy carries no URI.
                if (orgUri != null && status == 4
                        && folderSpecialId == 5) {
                    attInfo.setUri(orgUri);
                }

                mailService.saveAttachment(messageUri, attInfo);
                Z7Logger.finest(LOG_TAG, "Orig attachment inserted " + fileName);

                orgCursor.moveToNext();
            }
        } finally {
            orgCursor.close();
        }
    }

    @Override
    protected void onResume() {
        Z7Logger.finest(LOG_TAG, "onResume acc:" + currentAccountId + " cursor:" + messageData);
        super.onResume();

        if (messageUri != null) {
            loadMessage();
        }
    }

    /**
     * The first call queries the draft through a managed cursor and fills every view. Later calls
     * only requery and rebuild the account spinner, so edits in the views survive a resume.
     * Signatures, the read-only original and populateFields are applied only on that first call.
     * Pending picked recipients and the saved focus are handled on every call.
     */
    private void loadMessage() {
        boolean isOldInstance = true;
        if (messageData == null) {
            messageData = new CursorHandler(managedQuery(messageUri, 
                                                projectionProvider.getProjection(), null, null, null), 
                                                projectionProvider);
            isOldInstance = false;
        } else {
            messageData.requery();
        }

        ensureAccountCursor();
        // The preferred account is the intent's account_id, else the global default_account_id
        // preference, else the current id; loadAccountSpinner turns an account it doesn't list
        // into 0.
        final int defaultAccountId = getIntPref("default_account_id", currentAccountId);
        int defaultAccont = getIntent().getIntExtra("account_id", defaultAccountId);
        currentAccountId = loadAccountSpinner(defaultAccont);

        if (messageData != null) {
            messageData.moveToFirst();
            // Reread from the draft each time, since it drives the signature choice and the
            // spinner lock.
            originalAction = messageData.getInt(EmailColumn.originalMessageAction,
                    MESSAGE_ACTION_NONE);

            if (!initialized && !isFromDrafts()) {
                initialized = true;
            }

            if (!isOldInstance) {
                String orgBodyText = messageData.getString(EmailColumn.body, "");

                // A new email gets the signature after its text. A reply or forward gets it before
                // the quoted text, but only while the original stays editable in the body. Drafts
                // get no signature.
                boolean addNewEmailSig = (!isReplyOrForward()) && (isSignatureForNewEmails());
                boolean addReplySig = (isReplyOrForward() && isSignatureForReplies() && (!isOriginalNotEditable()));

                if (!isFromDrafts()) {
                    if (addNewEmailSig) {
                        orgBodyText += getSignature();
                    } else if (addReplySig) {
                        orgBodyText = getSignature() + orgBodyText;
                    }
                }

                bodyEditText.setText(orgBodyText);
                // With the original not editable, the quoted text goes into the read-only field
                // and the body keeps at most a signature. The original is reloaded into throwaway
                // values to get its folder and body, which also marks it read again if it is
                // unread.
                if (isOriginalNotEditable() && isReplyOrForward()) {
                    ContentValues values = new ContentValues();
                    originalMessageId = messageData.getInt(EmailColumn.originalMessageId, -1);
                    loadOriginalMessage(originalMessageId, originalAction, values);

                    // For a non-draft whose original is not in folder 4, the draft body, which
                    // already holds the quote, becomes the read-only text. Otherwise the freshly
                    // rebuilt quote is shown; when it is empty, orgBodyText is cleared so the
                    // field stays hidden.
                    if (!isFromDrafts()
                            && !new Integer(4).equals(
                                    values.getAsInteger("folder_id"))) {
                        originalBodyEditText.setText(orgBodyText);
                        bodyEditText.setText(
                                isSignatureForReplies() ? getSignature() : ""
                                );
                    } else {
                        String origBody = values.getAsString("body");
                        if (origBody == null || origBody.length() == 0) {
                            //there is no original message
                            orgBodyText = "";
                        } else {
                            originalBodyEditText.setText(values.getAsString("body"));
                        }
                    }

                    if (orgBodyText.trim().length() > 0) {
                        originalBodyEditText.setVisibility(View.VISIBLE);
                    }
                }

                populateFields();
            }

            // Picked recipients go to the focused recipient field, using the saved focus when
            // there is one, else to To. Example: To holding "a@x" and the picks "b@y, " become
            // "a@x, b@y, ".
            MultiAutoCompleteTextView focusTo = toRecipients;
            View focused = getCurrentFocus();

            if (pendingFocusId != 0) {
                focused = findViewById(pendingFocusId);
                pendingFocusId = 0;
            }

            if (focused instanceof MultiAutoCompleteTextView) {
                focusTo = (MultiAutoCompleteTextView) focused;
            }

            if (!TextUtils.isEmpty(pendingRecipients)) {
                if (focusTo.length() > 0) {
                    if (!focusTo.getText().toString().endsWith(", ")) {
                        focusTo.append(", ");
                    }
                }
                focusTo.append(pendingRecipients);
                if (!pendingRecipients.endsWith(", ")) {
                    focusTo.append(", ");
                }
                focusTo.requestFocus();
                pendingRecipients = null;
            }

            // Only on the first load, the caret is put at the very start of the body, before any
            // signature or quote.
            if (bodyEditText.getText().length() > 0 && !isOldInstance) {
                bodyEditText.setSelection(0);
            }
        }
    }

    private boolean isOriginalNotEditable() {
        return getBooleanPref("original_message_not_editable", false);
    }

    private boolean isSignatureForNewEmails() {
        return getBooleanPref("checkbox_use_sig_new_emails", false);
    }

    private boolean isSignatureForReplies() {
        return getBooleanPref("checkbox_use_sig_rep_or_fwd", false);
    }

    /**
     * Returns the user signature, or the resource default when none is set, with two leading
     * newlines that separate it from the text before it.
     */
    private String getSignature() {
        String defaultSig = getResources().getString(R.string.settings_mail_signature);
        String signature = getStringPref("edittext_preference_user_sig", defaultSig);
        return "\n\n" + signature;
    }

    /**
     * Boolean and string preferences are read for the selected account, so they follow the
     * spinner.
     */
    private boolean getBooleanPref(String key, boolean defaultValue) {
        return PreferencesProvider.forAccount(this, getSelectedAccountId()).getBoolean(key, defaultValue);
    }

    private String getStringPref(String key, String defaultValue) {
        return PreferencesProvider.forAccount(this, getSelectedAccountId()).getString(key, defaultValue);
    }

    /**
     * Read from the global store, unlike the two per-account readers above.
     */
    private int getIntPref(String key, int defaultValue) {
        return PreferencesProvider.forGlobal(this).getInt(key, defaultValue);
    }

    /**
     * Opening from drafts is signalled only by the from_drafts extra being 1.
     */
    private boolean isFromDrafts() {
        return getIntent().getIntExtra("from_drafts", 0) == 1;
    }

    private boolean isReplyOrForward() {
        return originalAction != MESSAGE_ACTION_NONE;
    }

    /**
     * Creates the cursor once and requeries it afterwards, which also makes it active again after
     * onStop deactivated it.
     */
    private void ensureAccountCursor() {
        if (accountCursor == null) {
            accountCursor = AppUtility.queryAccounts(this);
        } else {
            accountCursor.requery();
        }
    }

    /**
     * Copies the draft's columns into the fields and shows Bcc when it has text. Bcc gets focus
     * first and the body after it when To is filled, so the body wins in that case. Importance 7
     * maps to position 0, 3 to position 2, and anything else, including the default 5, to position
     * 1. Ends by recording the hash of what was just loaded, so onPause saves only edits made
     * after this.
     */
    private void populateFields() {
        setFieldText(subjectEditText, EmailColumn.subject);
        setFieldText(toRecipients, EmailColumn.to);
        setFieldText(ccRecipients, EmailColumn.subject);
        setFieldText(ccRecipients, EmailColumn.cc);
        setFieldText(bccRecipients, EmailColumn.bcc);

        if (bccRecipients.getText().length() > 0) {
            bccView.setVisibility(View.VISIBLE);
            bccView.requestFocus();
        }

        if (toRecipients.getText().length() != 0) {
            bodyEditText.requestFocus();
        }

        int importance = messageData.getInt(EmailColumn.importance, 5);
        int index;
        if (importance == 7) {
            index = 0;
        } else {
            if (importance == 3) {
                index = 2;
            } else {
                index = 1;
            }
        }
        prioritySpinner.setSelection(index);
        updateSavedHash();
    }

    /**
     * NULL columns become empty text.
     */
    private void setFieldText(EditText view, EmailColumn column) {
        view.setText(messageData.getString(column, ""));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_EXTRA_SHOW_BCC, bccRecipients.getVisibility() == View.VISIBLE);
        outState.putBoolean(BUNDLE_EXTRA_SHOW_QUOTED, quotedTextView.getVisibility() == View.VISIBLE);
        outState.putString(BUNDLE_EXTRA_MESSAGE_URI, messageUri.toString());
        if (getCurrentFocus() != null) {
            outState.putInt(BUNDLE_EXTRA_FOCUS, getCurrentFocus().getId());
        }
        outState.putLong(BUNDLE_EXTRA_HASH, lastSavedHash);
    }

    @Override
    protected void onRestoreInstanceState(Bundle instate) {
        super.onRestoreInstanceState(instate);

        bccRecipients.setVisibility(instate.getBoolean(BUNDLE_EXTRA_SHOW_BCC) ? View.VISIBLE
                : View.GONE);
        quotedTextView.setVisibility(instate.getBoolean(BUNDLE_EXTRA_SHOW_QUOTED) ? View.VISIBLE
                : View.GONE);
        pendingFocusId = instate.getInt(BUNDLE_EXTRA_FOCUS, 0);
        restoring = false;
        lastSavedHash = instate.getLong(BUNDLE_EXTRA_HASH);
    }

    @Override
    protected void onPause() {
        Z7Logger.finest(LOG_TAG, "onPause");
        super.onPause();

        int accountId = getSelectedAccountId();
        MailService mailService = accountManager.getEngine(accountId);
        boolean hasAttachments = false;

        // && binds tighter than ||, so hasContentChanged runs, and moves currentHash, only when
        // saving is neither forced nor skipped.
        if (!mailSent && (forceDraftSave || !skipDraftCheck && hasContentChanged())) {
            Z7Logger.finest(LOG_TAG, "Saving to DRAFTS " + messageUri);

            try {
                saveDraft();
            } catch (Exception ex) {
                Z7Logger.warning(LOG_TAG, "Finishing with save() error:" + ex);
                finish();
            }
        }

        // Update the attachment flag
        if (!hasAttachments && messageUri != null && attachmentAdapter != null && attachmentAdapter.getCursor() != null) {

            ContentValues values = new ContentValues();
            values.put("has_attachments", (attachmentAdapter.getCount() > 0) ? 1 : 0);
            mailService.updateEmail(messageUri, toEmailValues(values));
        }

        if (accountCursor != null) {
            currentAccountId = getSelectedAccountId();
        }
    }

    @Override
    protected void onStop() {
        // Deactivated rather than closed, so ensureAccountCursor can requery it when the editor
        // returns.
        Z7Logger.finest(LOG_TAG, "onStop");
        super.onStop();

        if (accountCursor != null) {
            accountCursor.deactivate();
        }
    }

    /**
     * Spinner positions 0, 1 and 2 give 7, 5 and 3; no selection, or any other position, gives 5.
     */
    private int getImportanceValue() {
        int importance = 5;
        switch (prioritySpinner.getSelectedItemPosition()) {
        case 0:
            importance = 7;
            break;

        case 1:
            importance = 5;
            break;

        case 2:
            importance = 3;
            break;

        default:
            importance = 5;
            break;
        }

        return importance;
    }

    /**
     * Writes every field of the views into the draft through the selected account's MailService,
     * with modified and delivery_time set to now. Returns false without writing when messageData
     * is null. Throws when no account is selected; onPause catches that and finishes. Bcc is saved
     * only while its field is visible, so hiding Bcc drops its text from the draft.
     */
    private boolean saveDraft() {
        boolean valuesSaved = false;
        if (messageData != null) {
            int accountId = getSelectedAccountId();
            if (accountId == 0) {
                throw new RuntimeException("accountId must be set");
            }

            ContentValues values = new ContentValues();
            values.put("modified", Long.valueOf(System.currentTimeMillis()));
            values.put("delivery_time", Long.valueOf(System.currentTimeMillis()));
            values.put("account_id", Integer.valueOf(accountId));
            values.put("body", bodyEditText.getText().toString());
            values.put("_to", toRecipients.getText().toString());
            values.put("cc", ccRecipients.getText().toString());
            values.put("bcc", bccRecipients.getVisibility() == View.VISIBLE ? bccRecipients.getText().toString(): "");
            values.put("subject", subjectEditText.getText().toString());
            values.put("importance", getImportanceValue());
            // org_action and org_id come from the draft row, not from the views, so they are
            // written back unchanged; org_id is -1 when its column is empty.
            originalAction = messageData.getInt(EmailColumn.originalMessageAction,
                    MESSAGE_ACTION_NONE);
            values.put("org_action", originalAction);
            originalMessageId = messageData.getInt(EmailColumn.originalMessageId, -1);
            values.put("org_id", originalMessageId);

            // A non-empty reply_to preference of the account is written on every save.
            if (accountId > 0) {
                String defaultReplyTo = getStringPref("edittext_preference_reply_to", "");
                if (defaultReplyTo.length() != 0) {
                    values.put("reply_to", defaultReplyTo);
                }
            }

            MailService mailService = accountManager.getEngine(accountId);
            mailService.updateEmail(messageUri, toEmailValues(values));
            valuesSaved = true;
        }

        return valuesSaved;
    }

    /**
     * currentHash holds the result of the last hasContentChanged call; lastSavedHash is set by
     * updateSavedHash and kept across recreates in the saved state.
     */
    private long lastSavedHash = 0;
    private long currentHash = 0;

    /**
     * Hashes the body, To, Cc, Bcc, subject, importance and attachment URIs, stores the result in
     * currentHash, and reports whether it differs from the previous call's value. Each call uses
     * up the change: a second call with no edits in between returns false.
     */
    boolean hasContentChanged() {
        long previousHash = currentHash;

        StringBuilder metawordBuilder = new StringBuilder();
        metawordBuilder.append(bodyEditText.getText().toString()).append(
                                            toRecipients.getText().toString()).append(
                                                            ccRecipients.getText().toString()).append(
                                                                            bccRecipients.getText().toString()).append(
                                                                                            subjectEditText.getText().toString()).append(
                                                                                                            getImportanceValue());

        currentHash = hashString(appendAttachmentUris(metawordBuilder).toString());

        Z7Logger.finest(LOG_TAG, "messageTextHash " + previousHash + " - " + currentHash);
        return previousHash != currentHash;
    }

    /**
     * Appends the URI of each draft attachment. When an original's attachments are expected, it
     * also appends theirs through a MergeCursor that walks the draft's rows, then the original's.
     * All three cursors are closed in finally; closeCursors skips the ones already closed, since
     * closing the MergeCursor closes its parts too.
     */
    private StringBuilder appendAttachmentUris(StringBuilder metawordBuilder) {
        final String[] columnNames = new String[] { "uri" };
        Cursor mainCursor = null;
        Cursor origCursor = null;
        Cursor composeCursor = null;
        try {
            mainCursor = queryAttachments(columnNames, messageUri.getLastPathSegment(), false);

            if (attachmentCount > 0) {
                origCursor = queryAttachments(columnNames, Integer.toString(originalMessageId), false);

                composeCursor = new MergeCursor(new Cursor[] { mainCursor, origCursor });
            } else {
                composeCursor = mainCursor;
            }

            if (composeCursor.moveToFirst()) {
                while (!composeCursor.isAfterLast()) {
                    metawordBuilder.append(composeCursor.getString(0));
                    composeCursor.moveToNext();
                }
            }
        } finally {
            closeCursors(new Cursor[] { composeCursor, mainCursor, origCursor });
        }

        return metawordBuilder;
    }

    /**
     * A managed cursor follows the activity lifecycle, while an unmanaged one must be closed by
     * the caller. emailId is joined into the selection, so it must be a numeric id.
     */
    private Cursor queryAttachments(String[] columnNames, String emailId, boolean managed) {
        if (managed) {
            return managedQuery(Attachments.attachmentsUri, columnNames, "email_id=" + emailId, null, null);
        }

        return getContentResolver().query(Attachments.attachmentsUri, columnNames, "email_id=" + emailId, null, null);
    }

    /**
     * Accepts null cursors and ones that are already closed.
     */
    private void closeCursors(Cursor... cursors) {
        for (Cursor cursor : cursors) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset. Starting at 5381, each byte b
     * turns res into res*65599 + b, because (res<<6)+(res<<16)-res equals res*65599; the
     * arithmetic wraps in 32 bits and the int is widened to long. Example: for "A" (byte 65),
     * 5381*65599 + 65 = 352,988,284.
     */
    private long hashString(String string) {
        string.hashCode();
        byte val[] = string.getBytes();
        int res = 5381;

        for (byte b : val) {
            res = b + (res << 6) + (res << 16) - res;
        }

        return res;
    }

    /**
     * Recomputes the hash from the current fields, so the next hasContentChanged compares against
     * this state, and records it as lastSavedHash.
     */
    void updateSavedHash() {
        hasContentChanged();
        lastSavedHash = currentHash;
    }

    /**
     * An empty field has no tokens and counts as valid; hasAnyRecipient separately checks that at
     * least one field has text.
     */
    private boolean allRecipientsValid() {
        return areAddressesValid(toRecipients) && areAddressesValid(ccRecipients) && areAddressesValid(bccRecipients);
    }

    /**
     * Each comma- or semicolon-separated token must pass AppUtility.isValidEmail on its address
     * part, so "Ann <a@x>" is checked as "a@x".
     */
    private boolean areAddressesValid(MultiAutoCompleteTextView window) {
        Editable content = window.getText();
        if (content != null && content.toString() != null) {
            Rfc822Token[] addresses = Rfc822Tokenizer.tokenize(content.toString());
            for (Rfc822Token token : addresses) {
                if (!AppUtility.isValidEmail(token.getAddress())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * True when any of the three fields has text, even text that isn't an address.
     */
    private boolean hasAnyRecipient() {
        boolean areEmpty = isRecipientFieldEmpty(toRecipients) && isRecipientFieldEmpty(ccRecipients)
                && isRecipientFieldEmpty(bccRecipients);
        return !areEmpty;
    }

    private boolean isRecipientFieldEmpty(MultiAutoCompleteTextView recipientView) {
        return recipientView.getText() == null || recipientView.getText().length() == 0;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.email_edit, menu);

        Intent intentAlternate = new Intent(null, getIntent().getData());
        intentAlternate.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
                new ComponentName(this, EmailEditor.class), null, intentAlternate, 0, null);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        boolean isRecipientFocused = false;
        if (getCurrentFocus() != null) {
            int id = getCurrentFocus().getId();
            isRecipientFocused = (id == R.id.to_auto_complete || id == R.id.cc_auto_complete || id == R.id.bcc_auto_complete);

            MenuItem mitem = menu.findItem(R.id.email_add_recipient);
            if (mitem != null) {
                mitem.setVisible(isRecipientFocused);
                if (isRecipientFocused) {
                    Intent intent = new Intent("intent.action.INTERACTION_LIST");

                    MenuItem contact = menu.findItem(R.id.recipient_contact);
                    if (!AppUtility.canHandleIntent(this, intent)) {
                        contact.setVisible(false);
                    }

                    Intent groupIntent = new Intent("intent.action.INTERACTION_GROUP");
                    MenuItem group = menu.findItem(R.id.recipient_group);
                    if (!AppUtility.canHandleIntent(this, groupIntent)) {
                        group.setVisible(false);
                    }
                }
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        int requestCode = 0;
        switch (item.getItemId()) {
        case R.id.recipient_search_contact:
            requestCode = ACTIVITY_GET_RECIPIENT_EMAIL;
            intent = new Intent(this, ContactSearch.class);
            intent.setAction(Intent.ACTION_PICK);
            break;

        case R.id.recipient_contact:
            requestCode = ACTIVITY_GET_RECIPIENT_CONTACT;
            intent = new Intent("intent.action.INTERACTION_LIST");
            intent.putExtra("additional", "email-multi");
            break;

        case R.id.recipient_group:
            requestCode = ACTIVITY_GET_RECIPIENT_GROUP;
            intent = new Intent("intent.action.INTERACTION_GROUP");
            intent.putExtra("additional", "group-email");
            break;

        case R.id.email_send:
            sendEmailAction();
            break;

        case R.id.email_attach:
            pickAttachment();
            break;

        case R.id.email_bcc:
            // Bcc toggles; showing it also focuses the field and opens the keyboard after a delay.
            if (bccView.getVisibility() != View.VISIBLE) {
                bccView.setVisibility(View.VISIBLE);
                bccView.requestFocus();
                AppUtility.showKeyboardDelayed(bccRecipients, this);
            } else {
                bccView.setVisibility(View.GONE);
            }
            break;

        case R.id.email_priority:
            prioritySpinner.performClick();
            break;

        case R.id.email_cancel:
            confirmDiscard();
            break;

        default:
            break;
        }

        if (intent != null) {
            try {
                startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                Z7Logger.warning(LOG_TAG, "ActivityNotFoundException for " + intent);
            }
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_SUBSCRIPTION_EXPIRED:
            dialog = buildSubscriptionExpiredDialog();
            break;
        case DIALOG_INVALID_EMAIL:
            dialog = buildInvalidEmailDialog();
            break;
        case DIALOG_ATTACHMENT_TOO_LARGE:
            dialog = buildAttachmentTooLargeDialog();
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Reads the same max size preference as isWithinAttachmentLimit and puts it, formatted as a
     * file size, in place of {0} in the message.
     */
    private Dialog buildAttachmentTooLargeDialog() {
        //In bytes
        final String maxSizeStr = PreferencesProvider.forAccount(this, getSelectedAccountId())
                .getString("hidden_pref_max_attachment_size", "0");
        final int maxSize = Integer.parseInt(maxSizeStr);

        // @formatter:off
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.general_error_text)
                .setMessage(getResources().getString(R.string.too_large_attachment_for_sending)
                        .replace("{0}", Formatter.formatFileSize(this, maxSize)))
                .setPositiveButton(R.string.button_ok, null)
                .create();
    }

    private Dialog buildSubscriptionExpiredDialog() {
        // @formatter:off
        return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.subscription_expired_title)
                .setMessage(R.string.subscription_expired_function_unavailable_text)
                .setPositiveButton(R.string.button_renew_now, new EmailEditorSubscriptionDialogListener(this))
                .setNegativeButton(R.string.button_cancel, new EmailEditorExitDialogListener(this))
                .create();
    }

    private Dialog buildInvalidEmailDialog() {
        // @formatter:off
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.general_error_text)
                .setMessage(R.string.error_invalid_email)
                .setPositiveButton(R.string.button_ok, null)
                .create();
    }

    /**
     * Sums the size column of the draft's attachments as int and compares the total with
     * hidden_pref_max_attachment_size, in bytes. A missing preference reads as "0", and then only
     * a total of 0 passes. Example: a limit of 1000 with sizes 600 and 400 passes; 600 and 401
     * fails.
     */
    private boolean isWithinAttachmentLimit() {
        Cursor attachments = null;
        int attachmentSizeSum = 0;
        final String[] projection = new String[] { "size" };
        final String selection = "email_id=" + messageUri.getLastPathSegment();
        //In bytes
        final String maxSizeStr = PreferencesProvider.forAccount(this, getSelectedAccountId()).getString("hidden_pref_max_attachment_size", "0");

        final int maxSize = Integer.parseInt(maxSizeStr);

        try {
            attachments = getContentResolver().query(Attachments.attachmentsUri, projection, selection, null, null);
            if (attachments.moveToFirst()) {
                do {
                    attachmentSizeSum += attachments.getInt(0);

                } while (attachments.moveToNext());
            }
        } finally {
            if (attachments != null) {
                attachments.close();
                attachments = null;
            }
        }

        return attachmentSizeSum <= maxSize;
    }

    /**
     * Checks, in order, that an account is selected, that there is at least one recipient and
     * every address is valid, and that the attachments are within the limit; any failure returns,
     * showing a dialog for the last two. Then the draft is saved and passed to
     * MailService.checkExists with EmailEditorSaveCallback. Clearing messageUri and setting
     * mailSent afterwards keeps onPause from saving the sent mail back as a draft.
     */
    private void sendEmail() {
        if (getSelectedAccountId() == 0) {
            Z7Logger.warning(LOG_TAG, "account id is incorrect!");
            return;
        }

        if (!hasAnyRecipient() || !allRecipientsValid()) {
            showDialog(DIALOG_INVALID_EMAIL);
            return;
        }

        if (!isWithinAttachmentLimit()) {
            showDialog(DIALOG_ATTACHMENT_TOO_LARGE);
            return;
        }

        saveDraft();
        int accountId = getSelectedAccountId();
        MailService mailService = accountManager.getEngine(accountId);
        mailService.checkExists(messageUri, new EmailEditorSaveCallback(this, mailService));
        messageUri = null;
        mailSent = true;
    }

    /**
     * Starts from originalAction and returns RESEND when the original's show_action conflicts with
     * messageAction. That means show_action 3 with a reply or reply-all, 1 or 2 with a forward, or
     * 4 with any action. Example: REPLY with show_action 3 gives RESEND; REPLY with show_action 1
     * keeps originalAction. A missing row reads as show_action 0 and keeps originalAction.
     */
    final int resolveActionMode(int messageAction) {
        int resultAction = originalAction;
        String whereV = "_id=" + originalMessageId;
        Cursor showActionCursor = null;
        int showActionValue = 0;
        try {
            showActionCursor = getContentResolver().query(Emails.emailsUri,
                    new String[] {"show_action"}, whereV, null, null);

            if (showActionCursor.moveToFirst()) {
                showActionValue = showActionCursor.getInt(showActionCursor.getColumnIndex("show_action"));
            }
        } finally {
            if (showActionCursor != null) {
                showActionCursor.close();
            }
        }

        boolean isForwarded =
            ((messageAction == MESSAGE_ACTION_REPLY || messageAction == MESSAGE_ACTION_REPLY_ALL) && (showActionValue == 3));

        boolean isReplied =
            ((showActionValue == 1 || showActionValue == 2) && (messageAction == MESSAGE_ACTION_FORWARD));

        if (!isReplied && !isForwarded && showActionValue != 4) {
            resultAction = originalAction;
        } else {
            resultAction = MESSAGE_ACTION_RESEND;
        }

        return resultAction;
    }

    /**
     * Builds attachment metadata from a file: or content: URI, saves it against messageUri with
     * the selected account's MailService, and marks the draft as having attachments. Other
     * schemes, and files inside the app's own data directory, are refused with a warning. Every
     * failure is logged here and not rethrown.
     */
    private void attachUri(Uri uri) {
        try {
            Z7Logger.fine(LOG_TAG, "Attaching: " + uri);
            AttachmentInfoBuilder attachmentInfo = new AttachmentInfoBuilder();
            if ("file".equals(uri.getScheme())) {
                String u = Uri.encode(Uri.decode(uri.toString()), File.pathSeparator + File.separator);
                File attachment = new File(URI.create(u));
                // Files under the app's data directory are never attached.
                if (isInApplicationDataDir(attachment)) {
                    Z7Logger.warning(LOG_TAG, "Can't add attachment from application data directory " + uri);
                    return;
                }
                attachmentInfo.setFileName(attachment.getName());
                attachmentInfo.setUri(u);
                String extension = "";
                // The extension is the text after the last dot, lowercased for the MimeTypeMap
                // lookup; a name with no dot gives an empty extension.
                int idx = attachment.getName().lastIndexOf(".");
                if (idx >= 0 && attachment.getName().length() > 1) {
                    extension = attachment.getName().substring(idx + 1);
                }

                attachmentInfo.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()));
                attachmentInfo.setSize(Long.valueOf(attachment.length()));
            } else if ("content".equals(uri.getScheme())) {
                String fileName = null;
                long dataSize = -1;
                // For content URIs the provider supplies the type, display name and size, and the
                // name and size each have a fallback below.
                String type = getContentResolver().getType(uri);

                Cursor c = null;
                try {
                    c = getContentResolver().query(uri, new String[] { "_display_name", "_size" },
                            null, null, null);
                    if (c.moveToFirst()) {
                        fileName = Uri.decode(c.getString(0));
                        try {
                            dataSize = c.getLong(1);
                            Z7Logger.finest(LOG_TAG, "Size from DB: " + dataSize);
                        } catch (NumberFormatException nfx) {
                        }
                    }
                } catch (Exception e) {
                    // Fall back to the last path segment as the file name.
                    Z7Logger.fine(LOG_TAG, "Failed retrieving filename from _data field for '"
                            + uri + "'", e);
                    // A failed query falls back to the URI's last path segment as the name.
                    fileName = uri.getLastPathSegment();
                } finally {
                    if (c != null && !c.isClosed()) {
                        c.close();
                        c = null;
                    }
                }

                // With no name at all, a numbered name from the resource is used, plus the URL's
                // extension when it has one. Example: the third untitled attachment from a .jpg
                // URL gets the template with {0} replaced by 3, followed by ".jpg".
                if (fileName == null) {
                    String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

                    if (fileExtension == null) {
                        fileExtension = "";
                    } else if (fileExtension.length() > 0) {
                        fileExtension = "." + fileExtension;
                    }

                    fileName = getString(R.string.attachment_fallback_name).replace("{0}",
                            Integer.toString(++untitledAttachmentCount))
                            + fileExtension;
                }

                // A size of 0 or less from the provider is looked up again through StorageUtils; a
                // size that is still negative is saved as 0.
                if (dataSize <= 0) {
                    try {
                        Z7Logger.finest(LOG_TAG, "Retrieving data size from PFD for uri: " + uri);
                        dataSize = StorageUtils.getContentLength(getContentResolver(), uri);

                        Z7Logger.finest(LOG_TAG, "Retrieved data size: " + dataSize);
                    } catch (IOException ioEx) {
                        Z7Logger.warning(LOG_TAG, "Failed to retrieve data size from PFD for uri: "
                                + uri);
                    }
                }

                attachmentInfo.setFileName(fileName);
                attachmentInfo.setUri(uri.toString());
                attachmentInfo.setMimeType(type);
                attachmentInfo.setSize(Long.valueOf((dataSize < 0) ? 0 : dataSize));
            } else {
                Z7Logger.warning(LOG_TAG, "Can't add attachment, unknown scheme " + uri.getScheme());
                return;
            }

            Z7Logger.fine(LOG_TAG, "Inserting attachment: " + attachmentInfo);
            MailService mailService = accountManager.getEngine(getSelectedAccountId());
            mailService.saveAttachment(messageUri, attachmentInfo);
            Z7Logger.finest(LOG_TAG, "attachment inserted");

            // Set to 1 on every attach; onPause later rewrites it from the adapter count.
            ContentValues values = new ContentValues();
            values.put("has_attachments", 1);
            mailService.updateEmail(messageUri, toEmailValues(values));
            Z7Logger.finest(LOG_TAG, "email updated. ");
        } catch (Exception e) {
            Z7Logger.severe(LOG_TAG, "Error attaching: " + uri, e);
        }
    }

    /**
     * Compares canonical paths, which resolve symlinks and "..", so indirect paths into the data
     * directory are caught too. The separator is added so a sibling directory doesn't match: with
     * dataDir /data/x, /data/x2/f does not match while /data/x/f does.
     */
    private boolean isInApplicationDataDir(File file) throws IOException {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Z7Logger.fine(LOG_TAG, "Received activity result req:" + requestCode + " res:"
                + resultCode + " data:" + data);

        switch (requestCode) {
        case ACTIVITY_PROVISIONIG:
            finish();
            break;
        case ACTIVITY_GET_ATTACHMENT:
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                // Requeried first because onStop deactivated the cursor and attachUri reads the
                // selected account through it.
                ensureAccountCursor();
                attachUri(uri);
            } else if (resultCode == RESULT_CANCELED && data != null &&
                    (Intent.ACTION_MEDIA_EJECT.equals(data.getAction()) ||
                     Intent.ACTION_MEDIA_REMOVED.equals(data.getAction()) ||
                     Intent.ACTION_MEDIA_SHARED.equals(data.getAction()))) {
                Z7Logger.fine(LOG_TAG, "File browsing canceled, SDCard unmounted");
                Toast.makeText(this,R.string.memory_card_removed, 3).show();
            }
            break;
        case ACTIVITY_GET_RECIPIENT_EMAIL:
        case ACTIVITY_GET_RECIPIENT_CONTACT:
        case ACTIVITY_GET_RECIPIENT_GROUP:
            if (resultCode == RESULT_OK) {
                String addresses = readPickedAddresses(data, requestCode);
                this.pendingRecipients = addresses;
            }
            break;

        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the "emails" list for the contact search, or "result" for the other pickers, and joins
     * the entries with ", ", ending with ", " unless the result is empty. Entries from the other
     * pickers keep only the text after their first ';' when there is one and it isn't the last
     * character. Example: {"Ann;a@x", "b@y"} gives "a@x, b@y, ".
     */
    private String readPickedAddresses(Intent intent, int requestCode) {
        boolean isEmails = (requestCode == ACTIVITY_GET_RECIPIENT_EMAIL);
        StringBuffer addresses = new StringBuffer();
        ArrayList<String> selectedItems = intent.getStringArrayListExtra(isEmails ? "emails" : "result");

        for (int i = 0; i < selectedItems.size(); i++) {
            String item = selectedItems.get(i);
            String address = item;

            if (addresses.length() > 0) {
                if (!addresses.toString().endsWith(", ")) {
                    addresses.append(", ");
                }
            }

            if (!isEmails) {
                int colonIndex = item.indexOf(';') + 1;
                if ((colonIndex < item.length())) {
                    address = item.substring(colonIndex);
                }
            }
            addresses.append(address);
        }

        if (addresses.length() > 0) {
            if (!addresses.toString().endsWith(", ")) {
                addresses.append(", ");
            }
        }
        return addresses.toString();
    }

    /**
     * Offers a chooser over GET_CONTENT for any openable type, and adds the app's
     * FileBrowserActivity as an extra choice when external storage is readable. The result comes
     * back in onActivityResult under ACTIVITY_GET_ATTACHMENT.
     */
    private void pickAttachment() {
        Intent i = new Intent("android.intent.action.GET_CONTENT");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra("remain_size", 5242880); //5 MB limit
        Intent target = Intent.createChooser(i, getString(R.string.email_add_attachment));

        if (StorageUtils.isExternalStorageReadable()) {
            Intent browseFiles = new Intent(this, FileBrowserActivity.class);
            target.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { browseFiles });
        }

        startActivityForResult(target, ACTIVITY_GET_ATTACHMENT);
    }

    /**
     * Joins the reply address and the original To list, then drops every token whose address
     * appears again later, ignoring case, so the last occurrence of each address is kept. Named
     * tokens keep their full form, and terminateToken ends each one with ", ". Example: from "Ann
     * <a@x>" and To "a@x, b@y" give "a@x, b@y, ", since the later bare "a@x" is the one kept.
     */
    private String mergeRecipients(String origTo, String from) {
        final String rawText = TextUtils.isEmpty(origTo) ? from : (from + "; " + origTo);
        StringBuffer addressBuf = new StringBuffer(rawText.length());
        if (!TextUtils.isEmpty(rawText)) {
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(rawText);
            Rfc822Tokenizer tokenizer = new Rfc822Tokenizer();

            for (int i = 0; i < tokens.length; i++) {
                Rfc822Token srcToken = tokens[i];

                boolean referenceToSame = false;
                for (int j = i + 1; j < tokens.length; j++) {
                    Rfc822Token dstToken = tokens[j];
                    if (srcToken.getAddress().equalsIgnoreCase(dstToken.getAddress())) {
                        referenceToSame = true;
                        break;
                    }
                }

                if (!referenceToSame) {
                    if (!TextUtils.isEmpty(srcToken.getName())) {
                        addressBuf.append(tokenizer.terminateToken(srcToken.toString()));
                    } else {
                        addressBuf.append(tokenizer.terminateToken(srcToken.getAddress()));
                    }
                }
            }
        }

        return addressBuf.toString();
    }

    /**
     * A call made after the mail was sent is only logged.
     */
    final void sendEmailAction() {
        if (!mailSent) {
            sendEmail();
        } else {
            Z7Logger.warning(LOG_TAG, "sendEmailAction called when isMailSent = " + mailSent);
        }
    }

    /**
     * Rewrites the key's address list without the tokens whose address equals removeStr ignoring
     * case, keeping the names of the rest and ending each with ", ". Nothing changes unless the
     * raw text contains removeStr exactly as written.
     */
    static void removeAddress(ContentValues values, String attribut, String removeStr) {
        String str = values.getAsString(attribut);
        if (str != null && str.contains(removeStr)) {
            StringBuffer addressBuf = new StringBuffer(str.length());
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(str);
            Rfc822Tokenizer tokenizer = new Rfc822Tokenizer();

            for (Rfc822Token token : tokens) {
                if (!removeStr.equalsIgnoreCase(token.getAddress())) {
                    if (!TextUtils.isEmpty(token.getName())) {
                        addressBuf.append(tokenizer.terminateToken(token.toString()));
                    } else {
                        addressBuf.append(tokenizer.terminateToken(token.getAddress()));
                    }
                }
            }
            values.put(attribut, addressBuf.toString());
        }
    }

    /**
     * Yes goes to EmailEditorCloseDialogListener; No only dismisses the dialog.
     */
    final void confirmDiscard() {
        // @formatter:off
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.email_menu_discard))
                .setMessage(R.string.email_confirm_discard)
                .setPositiveButton(R.string.button_yes, new EmailEditorCloseDialogListener(this))
                .setNegativeButton(R.string.button_no, null)
                .create()
                .show();
        //@formatter:on
    }

    /**
     * Appends From, Sent, To, Cc and Subject lines in that order, skipping empty ones, then one
     * newline.
     */
    public static StringBuilder appendHeaders(StringBuilder bodyBuilder, Resources resources,
                    String sender, String date, String to, String cc, String subject) {
        appendHeaderLine(bodyBuilder, resources, R.string.email_from, sender);
        appendHeaderLine(bodyBuilder, resources, R.string.email_sent, date);
        appendHeaderLine(bodyBuilder, resources, R.string.email_to, to);
        appendHeaderLine(bodyBuilder, resources, R.string.email_cc, cc);
        appendHeaderLine(bodyBuilder, resources, R.string.email_subject, subject);

        return bodyBuilder.append('\n');
    }

    /**
     * A null or empty value adds nothing, not even its label; otherwise a newline, the label, a
     * space and the value are added.
     */
    private static StringBuilder appendHeaderLine(StringBuilder bodyBuilder, Resources resources,
                            int labelStringResourceId, String value) {
        if (value == null || value.length() <= 0) {
            return bodyBuilder;
        }

        String label = resources.getString(labelStringResourceId);
        return bodyBuilder.append('\n').append(label).append(' ').append(value);
    }

    /**
     * Wraps ContentValues in the EmailDataHolder that the MailService calls take.
     */
    private static EmailDataHolder toEmailValues(ContentValues values) {
        EmailDataHolder data = new EmailDataHolder();
        data.putValues(values);
        return data;
    }

    @Override
    protected void onAccountRemoved(int accId) {
        super.onAccountRemoved(accId);
        ensureAccountCursor();
        boolean selectedAccountRemoved = !accountSpinner.isClickable() && currentAccountId == accId;
        if (selectedAccountRemoved) {
            Z7Logger.info(LOG_TAG, "Last account was removed, finshing activity");
            finish();
        } else {
            // Refresh the account list, keeping the current account selected
            currentAccountId = loadAccountSpinner(currentAccountId);
        }
    }
}
