/*
 * Shows one email at a time from a cursor of messages and lets the user read it as plain text or
 * HTML, fetch the rest of a truncated body, open attachments, step to neighbouring messages, and
 * reply, forward, move, delete or mark it. onCreate resolves the message id from the intent and
 * builds a folder or all-emails cursor. selectMessage then binds message and messageController to
 * that row, loadHeaderInfo fills the account and folder header and computes canDownload, and
 * makeView inflates the per-message view inside the ViewSwitcher. The cursor position, message,
 * messageController, bodyMode and the cached image flags are shared by every method. Navigation
 * must run disposeEmailView, selectMessage, initEmailView and showNextMessageView in that order so
 * the old message's state is cleared before the new view is built.
 */
package com.pelvitec.Z7.app.email;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.util.Linkify;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AccountFilters;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.AttachmentDetailsActivity;
import com.pelvitec.Z7.app.FolderList;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.app.notification.NotificationType;
import com.pelvitec.Z7.app.notification.ClientNotificationManager;
import com.pelvitec.Z7.app.widget.ScrollAwareWebView;
import com.pelvitec.Z7.mail.service.MailService;
import com.pelvitec.Z7.mail.service.MessageController;
import com.pelvitec.Z7.common.account.AccountValidator;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.common.util.HtmlUtils;
import com.pelvitec.Z7.common.pim.ActivityContentQueryProvider;
import com.pelvitec.Z7.common.pim.Attachment;
import com.pelvitec.Z7.common.pim.EmailDataImpl;
import com.pelvitec.Z7.common.pim.EmailQueries;
import com.pelvitec.Z7.common.pim.EmailData;
import com.pelvitec.Z7.common.pim.RecipientType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.token.Result;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailViewerBase extends Z7AppBaseActivity implements DialogInterface.OnClickListener, View.OnClickListener,
        ViewSwitcher.ViewFactory {
    /**
     * Passed as the projection of the asynchronous contact lookup started in lookupContact.
     */
    static final String[] contactProjection = { "contact_id", "lookup" };
    /** Positions of the columns of contactProjection. */
    static final int CONTACT_ID_COLUMN = 0;
    static final int LOOKUP_KEY_COLUMN = 1;

    /**
     * Built from the cursor row matched in selectMessage and replaced on every navigation; most
     * methods read it without a null check, so they assume selectMessage has already succeeded.
     */
    protected EmailData message;
    /**
     * Controller for the selected message, taken from the account engine in selectMessage; body
     * loads, read marks, moves, deletes and per-message properties all go through it.
     */
    protected MessageController messageController;
    /**
     * Set by loadHeaderInfo from the folders table; the value 2 hides most menu actions, and the
     * value is also passed on to the composer for forwards and to the attachment details screen.
     */
    int folderSpecialId;
    /**
     * Rows of the current folder or of all emails; its position follows the displayed message and
     * is moved by moveToMessage and deleteCurrentMessage.
     */
    Cursor cursor;
    View buttonContainer;
    LayoutInflater layoutInflater;

    static final int resultCode = Result.DEFAULT.getCode();
    /**
     * Holds the view of the displayed message; showNextMessageView adds the next view, animates to
     * it and drops the old one.
     */
    private ViewSwitcher viewSwitcher;
    private Animation prevInAnimation;
    private Animation prevOutAnimation;
    private Animation nextInAnimation;
    private Animation nextOutAnimation;

    /* package */ TextView subjectView;
    private QuickContactBadge contactBadge;
    TextView fromView;
    TextView toView;
    TextView ccView;
    TextView bccView;
    TextView sentView;
    ScrollAwareWebView bodyWebView;
    ProgressBar busyIndicator;
    Button readFullyButton;
    Button switchBodyButton;
    View webviewTitleBar;
    LinearLayout headerLayout;
    View headerDetails;

    private ContactLookupHandler contactQueryHandler;
    private MessageRefresher refreshTask;
    /**
     * HTML converted from the plain body, kept so switching back to plain text does not convert
     * again; makeView clears it for each new message.
     */
    String cachedPlainText;
    private PendingDeleteTask pendingAction;

    /**
     * Set when the attachment details screen returns, so the next initEmailView rebuilds the
     * attachment list and the message view.
     */
    private boolean needsRefresh = false;
    String lastLoadedBody = null;

    /**
     * The two values bodyMode can take; disposeEmailView resets bodyMode to plain text before the
     * next message is shown.
     */
    static int modePlainText = 0;
    static int modeHtml = 1;
    /**
     * Computed in loadHeaderInfo; while false the read-fully and switch buttons and every
     * attachment download icon stay hidden.
     */
    private boolean canDownload = false;
    private int bodyMode = modePlainText;
    /**
     * Drives the title and action of the mark read or unread menu item and is flipped each time
     * that item is used.
     */
    private boolean isUnread = false;

    Button showHideImagesButton;
    /**
     * Null means not computed yet; htmlContainsImages fills it on first use.
     */
    Boolean htmlHasImages = null;
    /**
     * Null means not yet read; shouldShowImages loads it from the stored message property, and
     * disposeEmailView clears it so each message reads its own setting.
     */
    Boolean showHtmlImages = null;

    /**
     * Receives the delayed message 1001 posted for unread messages and is registered under
     * callback id 68 for body download results.
     */
    protected final Handler handler = new DownloadMessageHandler(this);

    /**
     * Scans the cursor from its first row and stops at the first row whose id matches. On a match
     * the cursor stays on that row, the EmailData is built from it, a read mark may be scheduled
     * and the controller is fetched, and the method returns true. With no match the cursor ends
     * after the last row and the old message is kept. For example, with ids 5, 9, 12 and messageId
     * 9, the scan stops at position 1.
     */
    protected boolean selectMessage(long messageId) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (EmailDataImpl.readId(cursor) == messageId) {
                message = new EmailDataImpl(cursor, getApplicationContext());

                updateUnreadState();

                messageController = getAccount().getFolder(message.getId(), message.getFolderId());
                return true;
            }
            cursor.moveToNext();
        }
        return false;
    }
    
	/**
	 * Looks up the engine by the current message's account, so message must already be set.
	 */
	protected final MailService getAccount() {
		return accountManager.getEngine(message.getAccountId());
	}
    
    /**
     * Posts message 1001 after 300 ms only when none is already queued, so moving quickly through
     * several unread messages leaves at most one pending. isUnread is cleared straight away, so
     * the menu then offers to mark the message unread.
     */
    private void updateUnreadState() {
        isUnread = message.isUnread();

        if (isUnread) {
            if (!handler.hasMessages(1001)) {
                // the message wasn't read, wait a bit before automatically marking it as read.
                handler.sendEmptyMessageDelayed(1001, 300);
            }
            isUnread = false;
        }
    }

	/**
	 * Registers the handler under callback 68 again before the load, then asks the controller for
	 * the body in the given MIME type; the ProgressHideCallback receives the outcome.
	 */
	public void requestFullBody(String mimeType) {

        Z7Logger.info("EmailViewerBase", "Readmore request, Missing bytes:"+message.getMissingBodyFlag());
        callbackRegistry.registerCallback(68, handler);
        messageController.loadBody(mimeType, new ProgressHideCallback(this));
    }

    /**
     * An id of -1, an id with no database row or a failed lookup each cancels and finishes the
     * activity before any view is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allow use of app lock within this activity
        appLockEnabled = true;

        Intent intent = getIntent();
        long messageId = getMessageId(intent);
        if (messageId == -1) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            setContentView(R.layout.email_viewer_switch);
            layoutInflater = LayoutInflater.from(this);
            contactQueryHandler = new ContactLookupHandler(this, getContentResolver());

            boolean allEmails = intent.getBooleanExtra("is_all_emails", false);
            if (!allEmails) {
                Cursor data = null;
                try {
                    // The message's own row supplies the account and folder that bound the cursor
                    // built below: column 0 is the account and column 1 is the folder.
                    data = getContentResolver().query(Emails.emailsUri, new String[] {"account_id", "folder_id"}, "_id= ?", new String[] { String.valueOf(messageId) }, null);
                    if (data.moveToFirst()) {
                        int accountId = data.getInt(0);
                        int folderId = data.getInt(1);

                        cursor = EmailQueries.queryFolderEmails(new ActivityContentQueryProvider(this), accountId, folderId);
                        
                    } else {
                        Z7Logger.warn("EmailViewerBase", "Message not found with id " + messageId);
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                        return;
                    }
                } catch (Exception e) {
                    Z7Logger.warn("EmailViewerBase", "Query failed with message id " + messageId, e);
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    return;
                } finally {
                    if (data != null) {
                        data.close();
                    }
                }
            } else {
                // With the all-emails flag the cursor covers every message, so navigation can
                // cross folders.
                cursor = EmailQueries.queryAllEmails(new ActivityContentQueryProvider(this));
            }

            // Fails when the id is not among the cursor's rows; message would then be null, so the
            // activity stops here.
            if (!selectMessage(messageId)) {
                Z7Logger.verbose("EmailViewerBase", "message for messageId not found " + messageId);
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }

            // Must run before makeView, because makeView reads canDownload, which is computed
            // here.
            loadHeaderInfo();

            viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
            // The first message view is added directly, without an animation; later views go
            // through showNextMessageView.
            viewSwitcher.addView(makeView());
            headerLayout.requestFocus();
            
            // Animation for moving to the next or previous message
            prevInAnimation = AnimationUtils.loadAnimation(this,	R.anim.slide_right_in);
            prevOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
            nextInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
            nextOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);

            // Fetch the whole body on open when requested by the caller
            if (intent.getBooleanExtra("downloadBody", false)) {
                requestFullBody("text/plain");
            }
            // Runs after the first view exists, because the focus chain is read from the
            // switcher's current view.
            updateFocusOrder();
        }

    }

    /**
     * Links D-pad focus from the header down through the attachment count, read-fully button,
     * switch button and body, skipping hidden views. For example, with no attachments, read-fully
     * visible and switch hidden: the header goes down to read-fully, read-fully goes down to the
     * body, and the body goes up to read-fully. The widget fields must belong to the current view,
     * which bindViews ensures.
     */
    private void updateFocusOrder() {
        View view = viewSwitcher.getCurrentView();
        
        View attachmentCountView = view.findViewById(R.id.attachment_count_view);
		View attachmentListView = view.findViewById(R.id.attachment_list);
        if (attachmentCountView != null
				&& attachmentCountView.getVisibility() == View.VISIBLE) {
			headerLayout.setNextFocusDownId(R.id.attachment_count_view);
			attachmentCountView.setNextFocusUpId(R.id.header);
			
			if (attachmentListView == null
					|| attachmentListView.getVisibility() != View.VISIBLE) {
				// Chooses the first visible target below the attachment count: read-fully, then
				// switch, then the body.
				attachmentCountView.setNextFocusDownId(readFullyButton
						.getVisibility() == View.VISIBLE ? R.id.readFullyButton
						: switchBodyButton.getVisibility() == View.VISIBLE ? R.id.switchBodyButton
								: R.id.html_body);
			}
		}
        if(message.getAttachmentCount() == 0) {
	        if(readFullyButton.getVisibility() == View.VISIBLE) {
	        	headerLayout.setNextFocusDownId(R.id.readFullyButton);
	        	readFullyButton.setNextFocusUpId(R.id.header);
	        }
			else if (switchBodyButton.getVisibility() == View.VISIBLE) {
				headerLayout.setNextFocusDownId(R.id.switchBodyButton);
				switchBodyButton.setNextFocusUpId(R.id.header);
			}
        }
        
        if(readFullyButton.getVisibility() == View.VISIBLE
        		&& switchBodyButton.getVisibility() != View.VISIBLE) {
        	readFullyButton.setNextFocusDownId(R.id.html_body);
        	bodyWebView.setNextFocusUpId(R.id.readFullyButton);
        }
        if(readFullyButton.getVisibility() == View.VISIBLE
        		&& switchBodyButton.getVisibility() == View.VISIBLE) {
        	readFullyButton.setNextFocusDownId(R.id.switchBodyButton);
        	switchBodyButton.setNextFocusUpId(R.id.readFullyButton);
        }
	}

    /**
     * Reads the id from the "message_id" extra, falling back to "msgId", and accepts a String,
     * which is parsed, or a Long. An unparseable String returns -1 at once without checking the
     * data URI. Any other type, such as an Integer, falls through to the last path segment of the
     * data URI. For example, a URI ending in "/emails/42" gives 42. The result is -1 when nothing
     * matches.
     */
    private long getMessageId(Intent intent) {
        if (intent.hasExtra("message_id") || intent.hasExtra("msgId")) {
            Object obj = intent.getExtras().get("message_id");
            if (obj == null) {
                obj = intent.getExtras().get("msgId");
            }
            Z7Logger.verbose("EmailViewerBase", "Got message id: " + obj + (obj != null ? ("(" + obj.getClass() + ")") : "") );
            if (obj instanceof String) {
                try {
                    return Long.parseLong((String) obj);
                } catch (NumberFormatException nfe) {
                    Z7Logger.error("EmailViewerBase", "extra 'message_id' could not be parsed, finishing");
                    return -1;
                }
            }
            if (obj instanceof Long) {
                return (Long) obj;
            }
        }

        if (intent.getData() != null) {
            try {
                return Long.parseLong(intent.getData().getLastPathSegment());
            } catch (Exception e) {
                // The data does not end with a message id
            }
        }

        return -1;
    }

    /**
     * Pairs the handler with callback id 68 whenever the base class registers its callbacks.
     */
    @Override
    protected void registerCallbacks() {
        super.registerCallbacks();
        callbackRegistry.registerCallback(68, handler);
    }

    @Override
    protected void unregisterCallbacks() {
        super.unregisterCallbacks();
        callbackRegistry.unregisterCallback(68, handler);
    }

    /**
     * Cancels outstanding controller requests and tears down per-message state, which also turns
     * off the downloading notifications for the account.
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	messageController.cancelRequests();
        disposeEmailView();
    }
    
    /**
     * Finds the widgets in a freshly inflated message view and fills in the header. These fields
     * point to whichever view was bound last, so every later UI update acts on the newest view.
     */
    private void bindViews(View view) {
    	subjectView = (TextView) view.findViewById(R.id.subject);
    	headerDetails = view.findViewById(R.id.header_details);
    	toView = (TextView) view.findViewById(R.id.to);
    	ccView = (TextView) view.findViewById(R.id.cc);
    	bccView = (TextView) view.findViewById(R.id.bcc);
        fromView = (TextView) view.findViewById(R.id.from);
        
        readFullyButton = (Button) view.findViewById(R.id.readFullyButton);
        buttonContainer = view.findViewById(R.id.button_container);
        bodyWebView = (ScrollAwareWebView) view.findViewById(R.id.html_body);
        // Image loading follows the stored preference; JavaScript and database storage are turned
        // off for message content.
        bodyWebView.getSettings().setLoadsImagesAutomatically(shouldShowImages());
        bodyWebView.getSettings().setJavaScriptEnabled(false);
        bodyWebView.getSettings().setDatabaseEnabled(false);
        
        webviewTitleBar = view.findViewById(R.id.webview_title);
        
        // Embed the webview title bar in the webview if that's supported.
        // Reflection is used because setEmbeddedTitleBar is not available on every API level.
        try {
            Method setEmbeddedTitleBarMethod = bodyWebView.getClass().getMethod("setEmbeddedTitleBar", View.class);
            // The embedded bar is cleared first, and the title view is removed from the inflated
            // layout before the WebView takes it as a child. If the method does not exist, the
            // exception skips the removal and the bar stays in the layout.
            setEmbeddedTitleBarMethod.invoke(bodyWebView, (View)null);
            ((ViewGroup)view).removeView(webviewTitleBar);
            setEmbeddedTitleBarMethod.invoke(bodyWebView, webviewTitleBar);
        } catch (IllegalArgumentException e) {
            Z7Logger.error("EmailViewerBase", "Failed to invoke setEmbeddedTitleBar", e);
        } catch (IllegalAccessException e) {
            Z7Logger.error("EmailViewerBase", "Failed to invoke setEmbeddedTitleBar", e);
        } catch (InvocationTargetException e) {
            Z7Logger.error("EmailViewerBase", "Failed to invoke setEmbeddedTitleBar", e);
        } catch (SecurityException e) {
            Z7Logger.error("EmailViewerBase", "Failed to invoke setEmbeddedTitleBar", e);
        } catch (NoSuchMethodException e) {
            Z7Logger.error("EmailViewerBase", "Failed to invoke setEmbeddedTitleBar", e);
        }
        switchBodyButton = (Button) view.findViewById(R.id.switchBodyButton);
        showHideImagesButton = (Button) view.findViewById(R.id.showHideImagesButton);
        sentView = (TextView) view.findViewById(R.id.sent);
        headerLayout = (LinearLayout) view.findViewById(R.id.header);
        headerLayout.setFocusable(true);
        headerLayout.requestFocus();
        contactBadge = (QuickContactBadge) view.findViewById(R.id.contactBadge);
        
        
        // Looked up on the activity rather than on the inflated view, which is not attached yet,
        // so it may be null here.
        busyIndicator = (ProgressBar) findViewById(R.id.busyIndicator);
        if (busyIndicator != null) {
        	busyIndicator.setVisibility(messageController.isBusy() ? View.VISIBLE : View.GONE);
        }
        

    	String sender = message.getSender();
    	// The raw sender string is used for the lookup; only the displayed text is replaced for an
    	// empty sender.
    	lookupContact(sender);
    	fromView.setText(TextUtils.isEmpty(sender) ? getString(R.string.unknown_address) : sender);
    	subjectView.setText(message.getSubject());
    	showRecipientRow(RecipientType.TO, toView, view.findViewById(R.id.to_layout));
    	showRecipientRow(RecipientType.CC, ccView, view.findViewById(R.id.cc_layout));
    	showRecipientRow(RecipientType.BCC, bccView, view.findViewById(R.id.bcc_layout));
    	sentView.setText(formatDateTime(message.getDeliveryTime()));
    	readFullyButton.setOnClickListener(this);
    	// The {0} placeholder is replaced with the missing body size formatted by
    	// Formatter.formatFileSize.
    	readFullyButton.setText(getString(R.string.read_full_text).replace("{0}", Formatter.formatFileSize(this, message.getMissingBodyFlag())));
    	switchBodyButton.setOnClickListener(this);
    	if (showHideImagesButton != null) {
    		showHideImagesButton.setOnClickListener(this);
    	}
    	headerLayout.setOnClickListener(this);
    }
    
    /**
     * Joins the long date form and the short time form of the default locale with two spaces.
     */
    protected static String formatDateTime(Date date) {
    	StringBuilder datetime = new StringBuilder(32);
    	
        datetime.append(DateFormat.getDateInstance(DateFormat.LONG).format(date));
        datetime.append("  ");
        datetime.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
        return datetime.toString();
	}

	/**
	 * Hides the whole row, label included, when the message has no address of that recipient type.
	 */
	private void showRecipientRow(RecipientType recipientType, TextView textView, View recipientRow) {
        if (message.hasAddress(recipientType)) {
            textView.setText(message.getAddress2(recipientType));
        } else {
            recipientRow.setVisibility(View.GONE);
        }
    }
    
    /**
     * Reads the folder's special id and name, then the account name, from the local database. A
     * missing row or a query failure cancels and finishes the activity and returns before the
     * header is filled. Otherwise it sets the header icon, account and folder name, and
     * canDownload.
     */
    private void loadHeaderInfo() {
        int folderId = message.getFolderId();
        int accountId = message.getAccountId();
        String folderName;
        String accountName;
        
        /* Attempt to read the data from the local database. If the folder or the account
         * cannot be found, finish() the activity. */
        Cursor c = null;
        try {
            // Load folder info
            c = getContentResolver().query(Folders.foldersUri, new String[] { "special_id", "name" },
                "_id=" + folderId, null, null);
            if (!c.moveToFirst()) {
                Z7Logger.error("EmailViewerBase", "No folder in DB for id " + folderId);
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }
            folderSpecialId = c.getInt(0);
            folderName = c.getString(1);
            // The first cursor is closed and nulled before the second query, so the finally block
            // closes only the cursor that is still open.
            c.close();
            c = null;

            
            // Load account info
            c = getContentResolver().query(Accounts.accountsUri, new String[] { "name" },
                "account_id=" + accountId, null, null);
            if (!c.moveToFirst()) {
                Z7Logger.error("EmailViewerBase", "No account in DB for id " + accountId);
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }
            accountName = c.getString(0);
            if (c != null) {
                c.close();
                c = null;
            }
            
        } catch (Exception e) {
            Z7Logger.error("EmailViewerBase", "Failed querying data for message id " + message.getId(), e);
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        ImageView icon = (ImageView) findViewById(R.id.email_header_icon);
        icon.setImageResource(AppUtility.getAccountStatus(this, accountId));
        TextView nameView = (TextView) findViewById(R.id.email_header_name);
        nameView.setText(accountName);
        nameView = (TextView) findViewById(R.id.email_header_dash);
        nameView = (TextView) findViewById(R.id.folder);
        // A null folder name hides the folder label instead of showing an empty one.
        if (folderName != null) {
            nameView.setText(folderName);
        } else {
            nameView.setVisibility(View.GONE);
        }
        // Decides whether the body and attachments can be fetched for this account and folder;
        // bindViews and makeView read the result.
        canDownload = AppUtility.shouldSyncFolder(this, accountManager, accountId, folderId, folderSpecialId);
    }


    final void markCurrentRead() {
       messageController.markRead();
    }

    /**
     * Starts an asynchronous query, with token 0, against the contacts email lookup for the
     * URI-encoded address; ContactLookupHandler receives the result.
     */
    public void lookupContact(String email) {
        contactQueryHandler.startQuery(0, null, Uri.withAppendedPath( Email.CONTENT_LOOKUP_URI, Uri.encode(email)),
                contactProjection, null, null, null);
    }
        
    /**
     * Points the badge at the contact, then shows the contact's photo or the default drawable when
     * none can be loaded.
     */
    void assignContactBadge(Uri uri, long personId) {
        contactBadge.assignContactUri(uri);
        Bitmap photo = loadContactPhoto(personId);
        if (photo != null) {
            contactBadge.setImageBitmap(photo);
        } else {
            contactBadge.setImageResource(R.drawable.contacts_button);
        }
    }

    /**
     * Tokenizes the sender as RFC 822, so for input of the form display name followed by an
     * angle-bracketed address, only the address part is handed to the badge. When tokenizing gives
     * no tokens, the whole string is used.
     */
    final void updateContactBadge() {
        if (message != null) {
    	    String fullFrom = message.getSender();
    	    
    	    // Skip the contact lookup when there is no sender
    	    if (!TextUtils.isEmpty(fullFrom)) {
        	    Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(fullFrom);
        	    String emailAddress = (tokens != null && tokens.length > 0)
        	    		? tokens[0].getAddress()
        	    		: fullFrom;
        
        	    contactBadge.assignContactFromEmail(emailAddress, false);
        	
        	    // Paint the default image
        	    contactBadge.setImageResource(R.drawable.contacts_button);
    	    }
        }
	}
    
    /**
     * Appends the id to the contacts URI and decodes the photo stream; it returns null when the
     * contact has no photo or the data cannot be decoded, and always closes the stream.
     */
    private Bitmap loadContactPhoto(long photoId) {
        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, photoId);
        InputStream stream = Contacts.openContactPhotoInputStream(getContentResolver(), contactUri);
        if (stream == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignored, the bitmap is already decoded
            }
        }
    }
    
    /**
     * Normalizes line endings, so "a\r\nb\rc" becomes "a\nb\nc", adds a trailing newline to text
     * longer than 2000 characters, turns URLs, email addresses, phone numbers and map addresses
     * into links, and converts the spans to HTML.
     */
    private String plainToHtml(String body) {
		String text = body.replaceAll("\r\n", "\n").replaceAll("\r", "\n");
        
        // Ensure that long text ends with a newline
        if (text.length() > 2000 && text.charAt(text.length()-1) != '\n') {
        	text = text + '\n';
        }
        
        SpannableString spanBody = new SpannableString(text);
        Linkify.addLinks(spanBody, Linkify.ALL);
        return Html.toHtml(spanBody);
    }
    
	 /**
	  * Hides the download icon of each tagged attachment row whose id matches none of the
	  * message's attachments; it never makes an icon visible again.
	  */
	 private void updateDownloadIcons() {
	        LinearLayout attachmentList = (LinearLayout) findViewById(R.id.attachment_list);
	        if (attachmentList != null) {
	             int imageCount = attachmentList.getChildCount();
	             for(int i=0; i < imageCount; i++) {
	                 View child = attachmentList.getChildAt(i);
	                 if(child.getTag() instanceof Integer) {
	                     int attachmentId = ((Number) child.getTag()).intValue();
	                     	boolean hasAttachment = false;
	                     	for (Attachment attachment : (List<Attachment>) message.getAttachments()) {
	                     		if (attachmentId == (int) attachment.getId()) {
	                     			hasAttachment = true;
	                     			break;
	                     		}
	                     	}
	                     	ImageButton button = (ImageButton)child.findViewById(R.id.download_icon);
	                     	if(!hasAttachment) {
	                     		 button.setVisibility(View.GONE);
	                     	}
	                 }
	             }
	        }
	 }
    
    /**
     * Prefers the plain body and reuses the cached conversion when there is one. With no plain
     * body it strips the HTML body to text and converts that back to simple HTML. With neither
     * body it loads an empty page.
     */
    final void displayPlainTextBody() {
    	Z7Logger.verbose("EmailViewerBase", "displayPlainTextBody");
        String text = message.getBody();
        String prev = "";
        if (text != null) {
        	if (cachedPlainText == null) {
        		prev = plainToHtml(text); // Converted value
        		cachedPlainText = prev;
        	}
        	else {
            	prev = cachedPlainText;
        	}
        } else {
            String html = message.getHtmlBody();
            if (html != null) {
            	String fromHtmlModified = Html.fromHtml(html).toString();
                prev = plainToHtml(fromHtmlModified);
                cachedPlainText = prev;
            }
        }
        bodyMode = modePlainText;
        loadBodyIntoWebView(prev, "UTF-8");
        updateBodyButtons();
    }
    
    /**
     * Shows the HTML body as it stands, falls back to the converted plain body, and loads an empty
     * page when neither exists; stale download icons are then hidden.
     */
    final void displayHtmlBody() {
    	Z7Logger.verbose("EmailViewerBase", "displayHtmlBody");
        String prev = message.getHtmlBody();
        if (prev == null) {
            String body = message.getBody();
            prev = body == null ? "" : plainToHtml(body);
        }
        bodyMode = modeHtml;
        loadBodyIntoWebView(prev, "UTF-8");
        updateBodyButtons();
        updateDownloadIcons();
    }
    
	/**
	 * The second argument is passed to loadDataWithBaseURL as the encoding, and both callers pass
	 * "UTF-8". Inline cid images are rewritten only in HTML mode with images on; in HTML mode with
	 * images off, every quoted img src is blanked. Zoom controls are offered only for HTML.
	 */
	private void loadBodyIntoWebView(String bodyString, String mimeType) {
		// Replace images 
		if(isHtmlMode() && shouldShowImages() && bodyString.indexOf("cid:") >= 0) { // Avoid loading the pattern below when it is usually not needed
			bodyString = replaceInlineImages(bodyString);
		}

		// Blank out image sources when images should not be shown
		if(isHtmlMode() && !shouldShowImages()) {
			bodyString = blankImageSources(bodyString);
		}
        
        bodyWebView.getSettings().setBuiltInZoomControls(isHtmlMode());
        // Image loading is set again here because the preference may have been toggled since
        // bindViews ran.
        bodyWebView.freeMemory();
        bodyWebView.getSettings().setLoadsImagesAutomatically(shouldShowImages());
        
        // Load empty content first as a workaround
		bodyWebView.loadDataWithBaseURL("fake://fake.com", "", "text/html",
				mimeType, null);
        
        // A null base URL is used for the real content, so only absolute or rewritten sources can
        // resolve.
        bodyWebView.loadDataWithBaseURL(null, bodyString, "text/html", mimeType, null);
        bodyWebView.setFocusable(true);
        bodyWebView.requestFocus();
	}

    /**
     * Replaces only the quoted src value of each img tag and keeps the rest of the tag, so <img
     * src='a.png' alt=''> becomes <img src='about:blank' alt=''>. An unquoted src is not matched
     * and stays unchanged.
     */
    private String blankImageSources(String bodyString) {
 		Matcher tagMatcher = Pattern.compile("(?i)<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>").matcher(bodyString);
 		StringBuilder bodyWithoutImages = new StringBuilder(bodyString.length());
		int lastEnd = 0;
		while(tagMatcher.find()) {
			bodyWithoutImages.append(bodyString.subSequence(lastEnd, tagMatcher.start(1)));
			bodyWithoutImages.append("about:blank");
			lastEnd = tagMatcher.end(1);
		}
		bodyWithoutImages.append(bodyString.subSequence(lastEnd, bodyString.length()));
		
		bodyString = bodyWithoutImages.toString();
		return bodyString;
	}
    
    /**
     * Rewrites each img src that names a referenced inline attachment to a local URI. Any
     * attachment with no readable local copy is downloaded into the cache path used as its
     * replacement. The rewrite is done in a single pass over the body with one combined pattern.
     */
    private String replaceInlineImages(String bodyString) {
    	Z7Logger.verbose("EmailViewerBase", "replaceImageAttachments");
    	
        List<Attachment> attachments = message.getInlineAttachments();
		List<String> cids = new ArrayList<String>(attachments.size());
        List<String> replacements = new ArrayList<String>(attachments.size());
        List<Attachment> missingAttachments = new ArrayList<Attachment>(attachments.size());
        List<String> targets = new ArrayList<String>(attachments.size());
        
        // For each inline attachment
        for (Attachment attachment : attachments) {
        	String cid = attachment.getContentId();
            if(cid != null) {
            	// A content id wrapped in angle brackets loses them, so "<img1@host>" becomes
            	// "cid:img1@host", which is the form the body refers to.
            	if(cid.startsWith("<") && cid.endsWith(">")) {
             		cid = cid.substring(1, cid.length()-1);
             	}
            	cid = "cid:" + cid;
                if(bodyString.indexOf(cid) != -1) { // Is image referenced in body?
                	String uriString = attachment.getUri();
                	String replacement = uriString;
                	if(uriString != null) {
                		Uri uri = Uri.parse(uriString);
                		final String scheme = uri.getScheme();
                    	// A content URI counts as available only if a read descriptor can be
                    	// opened; the descriptor is closed straight away.
                    	if("content".equals(scheme)) {
                            ParcelFileDescriptor pfd = null;
                            try {
                                pfd = getContentResolver().openFileDescriptor(uri, "r");
                            } catch(Exception e) {
                                replacement = null;
                            }
                            if(pfd != null) {
                                try {
                                    pfd.close();
                                } catch(IOException e) {
                                    // Ignored, the file is readable
                                }
                            }
                    	}
                    	else if("file".equals(scheme)) {
                    		File file = new File(uri.getPath());
                    		if(!file.exists()) {
                    			replacement = null;
                    		}
                    	}
                	}
                	
                	if(replacement == null && attachment.getStatus() != 7) {
                		replacement = "file://" + getCacheDir().getAbsolutePath() + "/" + message.getAccountId() + "_"  + message.getId() + "_" + attachment.getLocalName();
                		missingAttachments.add(attachment);
                		targets.add(replacement); 
                	}
                	// The cids and replacements lists stay index-aligned, and the match loop below
                	// depends on that.
                	cids.add(cid);
                	replacements.add(replacement);
                }
            }
        }
        
        // Replace all at once using a Matcher and patterns
        String body;
        if(!cids.isEmpty()) {
        	StringBuilder findStringBuilder = new StringBuilder();
        	// Builds one case-insensitive alternation of the quoted cids, so group 1 holds
        	// whichever cid a tag's src matched.
        	findStringBuilder.append("<img[^>]+src\\s*=\\s*['\"](");
        	for(String cid : cids) {
        		findStringBuilder.append("(").append(Pattern.quote(cid)).append(")|");
        	}
        	findStringBuilder.append(")['\"][^>]*>");
        	Pattern pattern = Pattern.compile(findStringBuilder.toString(), Pattern.CASE_INSENSITIVE);
	        Matcher matcher = pattern.matcher(bodyString);
	        StringBuilder builder = new StringBuilder(bodyString.length());
	        int lastEnd = 0;
	        while(matcher.find()) {
	        	int cidStart = matcher.start(1);
	        	int end = matcher.end(1);
	        	String group = matcher.group(1);
	        	// Find a match
	        	for(int i=cids.size()-1;i>=0;i--) {
	        		String cid = cids.get(i); 
	        		if(cid.equals(group)) {
	        			builder.append(bodyString.subSequence(lastEnd, cidStart));
	        			builder.append(replacements.get(i));
	        			break;
	        		}
	        	}
	        	lastEnd = end;
	        }
	        builder.append(bodyString.subSequence(lastEnd, bodyString.length()));
	        body = builder.toString();
        } else {
        	body = bodyString;
        }
        
        // Now request the missing attachment(s)
        if(!missingAttachments.isEmpty()) {
        	// Mark the message as downloading, then fetch the attachments asynchronously
        	setMessageDownloading(message, false);
            
			MessageController c = accountManager.getEngine(message.getAccountId())
					.getFolder(message.getId(), -1);

			for(int i=0;i<missingAttachments.size();i++) {
            	Attachment attachment = missingAttachments.get(i);
            	String uri = targets.get(i);
            	c.getAttachment(attachment.getHandle()).download(uri, new EmptyCallback(this));
            }
			
        }
        
        return body;
    }

    /**
     * Turns the account's DOWNLOADING notifications on while finished is false and off when it is
     * true.
     */
    private void setMessageDownloading(EmailData message, boolean finished) {
        final Context context = getApplicationContext();
        ClientNotificationManager notificationUtility = ClientNotificationManager.getInstance(context);
        int accountId = message.getAccountId();
        if (finished) {
            notificationUtility.disableNotifications(accountId, NotificationType.DOWNLOADING);
        } else {
            notificationUtility.enableNotifications(accountId, NotificationType.DOWNLOADING);
        }
    }

    /**
     * In HTML mode the read-fully button is hidden, the switch button is hidden when the message
     * has only an HTML body, and the container stays shown unless that is the case and no image
     * button is visible. In plain mode, read-fully appears when bytes are missing, and switch
     * appears when the account supports HTML and the token is "eas" or an HTML body exists or is
     * missing. The container is shown only when some button is shown.
     */
    final void updateBodyButtons() {
        String label = (bodyMode == modeHtml) ?
                getString(R.string.view_as_plain_text) :
                getString(R.string.view_as_html);
        switchBodyButton.setText(label);
        
        if (showHideImagesButton != null) {
			showHideImagesButton.setVisibility(bodyMode == modeHtml && htmlContainsImages() ? View.VISIBLE
					: View.GONE);
			showHideImagesButton.setText(shouldShowImages() ? R.string.hide_images : R.string.show_images);
		}
        
        boolean showButtons = false;
        if (bodyMode == modeHtml) {
        	switchBodyButton.setVisibility(isBodyMissing() ? View.GONE : View.VISIBLE);
        	readFullyButton.setVisibility(View.GONE);
        	showButtons = !(isBodyMissing() && (showHideImagesButton == null || showHideImagesButton.getVisibility() != View.VISIBLE));
        } else {
	        if (message.getMissingBodyFlag() != 0) {
	        	readFullyButton.setVisibility(View.VISIBLE);
	        	showButtons = true;
	        } else {
	            readFullyButton.setVisibility(View.GONE);
	        }
	
	        boolean isEas = "eas".equals(accountManager.getAccount(message.getAccountId()).getToken());
	        if (accountSupportsHtml() && (isEas || message.hasHtmlBody() || message.isMissingHtmlBody())) {
	            switchBodyButton.setVisibility(View.VISIBLE);
	            switchBodyButton.setText(getString(R.string.view_as_html));
	            showButtons = true;
	        } else {
	            switchBodyButton.setVisibility(View.GONE);
	        }
        }

        buttonContainer.setVisibility(showButtons ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks the HTML body for "<img" or "<IMG" only, once per null reset; a body with only mixed
     * case such as "<Img" counts as having no images.
     */
    private boolean htmlContainsImages() {
    	if(htmlHasImages == null) {
	    	String body = message.getHtmlBody();
	    	if(body != null) {
	    		htmlHasImages = body.indexOf("<img") != -1 || body.indexOf("<IMG") != -1;
	    	} else {
	    		htmlHasImages = Boolean.FALSE;
	    	}
    	}
    	return htmlHasImages;
	}

	/**
	 * Asks the account's feature set 256 whether it supports "html".
	 */
	private boolean accountSupportsHtml() {
        return accountManager.getAccount(message.getAccountId()).getSupportedFeatures(256).supports("html");
    }

    /**
     * True when the message has only an HTML body: no plain body, no missing bytes and an HTML
     * body present. In that case updateBodyButtons hides the switch to plain text.
     */
    private boolean isBodyMissing() {
        return !message.hasBody()
                && message.getMissingBodyFlag() == 0
                && message.hasHtmlBody();
    }

    /**
     * Saves the flipped preference, refreshes the labels and reloads the body as HTML, which also
     * puts the viewer into HTML mode.
     */
    private void toggleHtmlImages() {
    	setShowHtmlImages(!shouldShowImages());
		updateBodyButtons(); // Update text on button
		displayHtmlBody(); // Reload message 
    }
    
	/**
	 * True only when there is an active network that is connected or connecting.
	 */
	private boolean isNetworkAvailable() {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null
				&& activeNetwork.isConnectedOrConnecting();
	}

    /**
     * Dispatches clicks by view id. Attachment rows and download icons carry the attachment id set
     * in createAttachmentView and populateAttachments. After any click the body is redrawn and the
     * focus chain rebuilt, because clicks can show or hide views.
     */
    @Override
    public void onClick(View aView) {
        int id = aView.getId();
        switch(id) {
            case R.id.attachment_list_item:
            case R.id.download_icon: {
                Integer index = (Integer) aView.getTag();
                Attachment attachment = message.getAttachment(index);
				if (attachment != null) {
					handleAttachmentClick(attachment);
				}
            } break;
            // Expanding the details removes the ellipsis so the full subject shows; collapsing
            // restores end truncation.
            case R.id.header: {
            	boolean visible = headerDetails.getVisibility() == View.VISIBLE;
            	headerDetails.setVisibility(visible ? View.GONE : View.VISIBLE);
            	if(!visible) {
            		subjectView.setEllipsize(null);
            	} else {
            		subjectView.setEllipsize(TextUtils.TruncateAt.END);
            	}
            } break;
            case R.id.attachment_count_view:{
                Z7Logger.verbose("EmailViewerBase", "Attach count view clicked");
                View view = findViewById(R.id.attachment_list);
				ImageView icon = (ImageView) findViewById(R.id.collapser_button); 
                int visibilty = view.getVisibility();
                if (visibilty == View.VISIBLE) {
                	view.setVisibility(View.GONE);
                	icon.setImageResource(R.drawable.email_icon_drop01);
                } else {
                	view.setVisibility(View.VISIBLE);
                	icon.setImageResource(R.drawable.email_icon_drop02);
                }
            } break;
            case R.id.readFullyButton: {
                // First, check if we can actually do this 
                if (isNetworkAvailable()) {
                    requestFullBody("text/plain");
                } else {
                    showErrorDialog(Result.NO_CONNECTION.getCode());
                }
            } break;
            case R.id.switchBodyButton: {
            	// In HTML mode the switch needs a local plain body; in plain mode it needs a fully
            	// present HTML body. Otherwise the body of the target type is requested from the
            	// server when a network is available.
            	if (bodyMode == modeHtml ? message.hasBody()
						: (message.hasHtmlBody() && !message
								.isMissingHtmlBody())) {
                    if (bodyMode == modeHtml) {
                        displayPlainTextBody();
                    } else {
                        displayHtmlBody();
                    }
                } else {
                    // First, check if we can actually do this 
                    if (isNetworkAvailable()) {
                        // Load body text from the server
                        requestFullBody(bodyMode == modeHtml ? "text/plain" : "text/html");
                    } else {
                        showErrorDialog(Result.NO_CONNECTION.getCode());
                    }
                }
            } break;
            case R.id.showHideImagesButton:{
            	toggleHtmlImages();
            } break;
            case R.id.calendar: {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.calendar/"));
                startActivity(intent);
            } break;
            case R.id.photo: {
                Z7Logger.verbose("EmailViewerBase", "Photo clicked");
                Intent i = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
                i.putExtra("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", "mailto:" + fromView.getText());
                startActivity(i);
            } break;
        }
        
        bodyWebView.invalidate();
        updateFocusOrder();
    }

    /**
     * The SPECIFIC_ERROR code takes its title and text from stringResources keyed by the value
     * computed from ErrorCode.SPECIFIC; any other code shows the generic connection failure text.
     */
    void showErrorDialog(int errorCode) {
        CharSequence errTitle = null;
        CharSequence errMsg = null;

        if (errorCode == Result.SPECIFIC_ERROR.getCode()) {
            int z7ErrorCode = ErrorCode.SPECIFIC.hashCode();
            errTitle = stringResources.getErrorTitle(z7ErrorCode);
            errMsg = stringResources.getErrorText(z7ErrorCode);
        } else {
            errTitle = getText(R.string.general_error_text);
            errMsg = getResources().getString(R.string.connection_failure);
        }

        new AlertDialog.Builder(EmailViewerBase.this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(errTitle)
            .setMessage(errMsg)
            .setPositiveButton(R.string.button_ok, new DismissDialogListener(this))
            .create()
            .show();
    }

    @Override
    /* LEFT/RIGHT -> NEXT/PREV */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Override key events to allow changing the opened message using the navigation buttons
        switch (keyCode) {
            // Left calls moveToMessage(false), which moves the cursor forward, and right moves it
            // back. When no neighbour exists, the key goes on to the default handling.
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (moveToMessage(false)) {
                    Z7Logger.verbose("EmailViewerBase", "moving to next message.");
                    return true;
                }
            } break;
            
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (moveToMessage(true)) {
                    Z7Logger.verbose("EmailViewerBase", "moving to previous message.");
                    return true;
                }
            } break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Open the editor on the message being viewed,
     * using the specified action (reply, reply all, forward).
     *
     * @param action the id of the selected menu item
     */
    protected void openComposer(int action) {
        long oldMessageId = messageController.getMessageId();

        int messageAction = 0;
        Intent intent = new Intent(Intent.ACTION_INSERT);
        switch (action) {
            case R.id.mail_reply:
                messageAction = 1;
                break;

            case R.id.mail_reply_all:
                messageAction = 2;
                break;

            case R.id.mail_forward:
                messageAction = 3;
                intent.putExtra("folder_special_id", folderSpecialId);
                break;

        }
        intent.setType("vnd.android.cursor.item/vnd.seven.email");
        intent.setClass(this, EmailEditor.class);
        intent.putExtra("message_action", messageAction);
        intent.putExtra("orig_message_id", oldMessageId);
        intent.putExtra("account_id", message.getAccountId());
        startActivity(intent);
    }
    
    /**
     * Converts the HTML body to plain text in HTML mode and otherwise normalizes the line endings
     * of the plain body; a missing body gives an empty string.
     */
    private String getBodyText() {
    	String body = "";
    	if(bodyMode == modeHtml) {
    		String htmlBody = message.getHtmlBody();
    		body = HtmlUtils.toPlainText(htmlBody != null ? htmlBody : "");
    	}
    	else {
    		body = message.getBody();
           	if (body != null) {
            	body = body.replaceAll("\r\n", "\n").replaceAll("\r", "\n");
        	}
			else {
        		body = "";
			}
    	}
    	return body;
    }
    
    /**
     * Also used in onPrepareOptionsMenu only to test whether any activity can handle the calendar
     * action, so the title is read from the subject view, which must already be bound.
     */
    private Intent buildCalendarIntent() {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        
        intent.putExtra("title", subjectView.getText().toString());
        intent.putExtra("description", getBodyText());
        return intent;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Shows no menu while the cursor is not on a valid row, for example before selectMessage
		// succeeds or after the rows change.
		if (cursor == null || cursor.getPosition() < 0
				|| cursor.getCount() == 0
				|| cursor.getPosition() >= cursor.getCount()) {
			// The cursor is not ready, prevent options menu from being shown
			Z7Logger.debug("EmailViewerBase", "Cursor not ready, so preventing display of options menu");
			return false;
		}

		boolean outboxOrDraftsFolder = folderSpecialId == 2;
		
		// Falls back to ACCEPT_ALL, so every command is accepted unless the account's feature set
		// 256 restricts it.
		AccountValidator filter = AccountFilters.resolveFilter(accountManager.getAccount(message.getAccountId()), 256, AccountFilters.ACCEPT_ALL);

		// Can toggle read/unread state (if we support it for this account)
		MenuItem toggleUnreadItem = menu.findItem(R.id.mark_unread);
		toggleUnreadItem.setTitle(isUnread ? R.string.commandMarkRead : R.string.commandMarkUnread);
		boolean hasToggleCommand = isUnread ? filter.accept("mark-read") : filter.accept("mark-unread");
		toggleUnreadItem.setVisible(!outboxOrDraftsFolder && hasToggleCommand);
		
        menu.findItem(R.id.save_to_calendar).setVisible(
                !outboxOrDraftsFolder
                && !message.hasCalendarEvent()
                && (AppUtility.canHandleIntent(this, buildCalendarIntent()))
                && !message.isMeetingInvite()
                );
        
        MenuItem toggleImagesItem = menu.findItem(R.id.menu_show_images);
        toggleImagesItem.setTitle(shouldShowImages() ? R.string.hide_images : R.string.show_images);
        toggleImagesItem.setVisible(bodyMode == modeHtml && htmlContainsImages());
        
        // While this is true, forward, reply, reply all and voicemail stay visible but are
        // disabled.
        boolean disableButtons = AppUtility.isLatestUpgradeNew(this);
        // Forward
        MenuItem item = menu.findItem(R.id.mail_forward);
        item.setEnabled(!disableButtons);
        item.setVisible(!outboxOrDraftsFolder && filter.accept("forward"));
        // Reply
        item = menu.findItem(R.id.mail_reply);
        item.setEnabled(!disableButtons);
        item.setVisible(!outboxOrDraftsFolder && filter.accept("reply") && !message.isMeetingInvite());
        // Reply All
        item = menu.findItem(R.id.mail_reply_all);
        item.setEnabled(!disableButtons);
        item.setVisible(!outboxOrDraftsFolder && filter.accept("reply-all") && !message.isMeetingInvite());
        // Delete
        item = menu.findItem(R.id.mail_delete);
        item.setVisible(!outboxOrDraftsFolder && filter.accept("delete"));
        // Move To Folder
        item = menu.findItem(R.id.mail_move_to_folder);
        item.setVisible(!outboxOrDraftsFolder && filter.accept("move"));
        // Play Voicemail
        item = menu.findItem(R.id.mail_play_voicemail);
        item.setEnabled(!disableButtons);
        item.setVisible(!outboxOrDraftsFolder && message.isMeetingInvite());

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.email_view, menu);
        return true;
    }

    /**
     * Delete asks for confirmation, with this activity as the positive listener that leads to
     * deleteCurrentMessage. Move opens the folder picker with request code 1, whose result
     * onActivityResult handles. Any unhandled item redraws the body and goes to the default
     * handling.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mail_delete:
                new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.deleteConfirmation))
                .setMessage(R.string.email_confirm_discard)
                .setPositiveButton(R.string.button_yes, this)
                .setNegativeButton(R.string.button_no, null)
                .create()
                .show();
                break;

            case R.id.save_to_calendar:
            	try {
            	    startActivity(buildCalendarIntent());
            	} catch (ActivityNotFoundException e) {
            	    Z7Logger.debug("EmailViewerBase", "No activity found for save to calendar");
            	    Toast.makeText(this, R.string.no_activity_found, Toast.LENGTH_SHORT).show();
            	}
                
                break;

            case R.id.mail_compose:
            case R.id.mail_forward:
            case R.id.mail_reply_all:
            case R.id.mail_reply:
                openComposer(item.getItemId());
                break;

            case R.id.mail_move_to_folder:
                    Intent intent = new Intent(this, FolderList.class);
                    intent.putExtra("account_id", message.getAccountId());
                    intent.putExtra("settings_mode", 0); 
                    intent.putExtra("associated_message_id", (int) messageController.getMessageId());
                    startActivityForResult(intent, 1);
                break;

            case R.id.mail_play_voicemail:
                if (message.getAttachmentCount() > 0) {
                    // Voicemail plays the first attachment, or shows a toast when there is none.
                    handleAttachmentClick((Attachment) message.getAttachments().get(0));
                } else {
                    Toast.makeText(this, getResources().getString(R.string.no_attachment_message), Toast.LENGTH_SHORT)
                        .show();
                }
                break;
                
            case R.id.mark_unread:
                if (isUnread) {
                    messageController.markRead();
                } else {
                    messageController.markUnread();
                }
                isUnread = !isUnread;
                break;

            case R.id.menu_show_images:
            	toggleHtmlImages();
            	break;
                
            default:
                bodyWebView.invalidate();
                return super.onMenuItemSelected(featureId, item);
        }

        return true;
    }
    
    /**
     * Opens the details screen with request code 2 only when AttachmentUtil.openAttachment returns
     * true; coming back from it sets needsRefresh.
     */
    private void handleAttachmentClick(Attachment attachment) {
        if (AttachmentUtil.openAttachment(this, message, attachment)) {
            Intent i = AttachmentUtil.buildDetailsIntent(this, message, attachment, folderSpecialId);
            if (i != null) {
                startActivityForResult(i, 2);
            }
        }
    }

    /* ViewFactory: inflates the view for the current message */
    @Override
    public View makeView() {
    	Z7Logger.verbose("EmailViewerBase", "makeView");
    	int layoutId = message.hasCalendarEvent() ? R.layout.email_viewer_calendar2 : R.layout.email_viewer2;
        View view = layoutInflater.inflate(layoutId, null);
        bindViews(view);
        
        // Show attachment UI
        short attachmentCount = message.getAttachmentCount();
        if (attachmentCount != 0) {
            View attachmentInfo = view.findViewById(R.id.attachment_info);
            attachmentInfo.setVisibility(View.VISIBLE);
            Z7Logger.verbose("EmailViewerBase", "Found " + attachmentCount + " attachments. getting Mail");
            LinearLayout attachmentList = (LinearLayout) view.findViewById(R.id.attachment_list);
            if (message.isMeetingInvite()) {
                ImageView attachmentsIcon = (ImageView) view.findViewById(R.id.attachments);
                attachmentsIcon.setImageResource(R.drawable.email_attach_voicemail);
            }
            
            View attachmentCountView = view.findViewById(R.id.attachment_count_view);
            if(populateAttachments(attachmentList)) {
            	attachmentCountView.setVisibility(View.VISIBLE);
            	attachmentCountView.setOnClickListener(this);
            	((TextView)view.findViewById(R.id.attachment_title)).setText(getString(R.string.attachments).replace("{0}", Integer.toString(attachmentCount)));
            }
			else {
				attachmentList.setVisibility(View.VISIBLE);
			}
        }

        // HTML is shown only when it is fully present. The plain-text cache is cleared first,
        // so the new message's body is converted again rather than reusing the previous one.
        cachedPlainText = null;
        if (message.hasHtmlBody() && !message.isMissingHtmlBody()) {
            displayHtmlBody();
        } else {
            displayPlainTextBody();
        }

        // Runs after the body is displayed because displaying calls updateBodyButtons, which may
        // have made these buttons visible.
        if (!canDownload) {
        	readFullyButton.setVisibility(View.GONE);
        	switchBodyButton.setVisibility(View.GONE);
        }
        
        return view;
    }

	/**
	 * Caches the flag and stores "1" as the message property when true, or passes null otherwise.
	 */
	private void setShowHtmlImages(Boolean showHtmlImages) {
		this.showHtmlImages = showHtmlImages;
		messageController.setProperty("showHtmlImages", showHtmlImages.booleanValue() ? "1" : null);
	}

    /** Retrieve the showHTMLImages value from the database */
    private boolean shouldShowImages() {
        // Lazy: reads the property for the controller's message once per null reset; any value
        // other than "1", including none, means images stay hidden.
        if(showHtmlImages == null) {
        	String value = EmailQueries.getEmailPropertyValue(
                				new ActivityContentQueryProvider(this),
                				messageController.getMessageId(),
                				"showHtmlImages", null);
        	showHtmlImages = "1".equals(value);
        }
		return showHtmlImages;
	}

	/**
	 * Updates the list in place, so it can refresh an existing list as well as fill a new one. An
	 * attachment stored in the app's private files directory hides its row and does not count. Any
	 * other attachment gets a row, reused by id tag, and a download icon that is hidden when
	 * downloading is off or the file is complete with status 5. Returns true when at least one
	 * attachment is not internal.
	 */
	boolean populateAttachments(LinearLayout list) {
		boolean hasRemovedOrVisible = false;
        // Populate the attachment list 
    	for (Attachment attachment : (List<Attachment>) message.getAttachments()) {
			int attachmentId = (int) attachment.getId();
                View child = findAttachmentView(list, attachmentId);
                String uri = attachment.getUri();
                if (isInternalFile(this, uri)) {
                	if (child != null) {
                		child.setVisibility(View.GONE);
                	}
                }
                else {
                	hasRemovedOrVisible = true;
                if (child == null) {
                    child = createAttachmentView(
                    		attachmentId,
                    		attachment.getFileName(),
                    		attachment.getSize(),
                    		attachment.getEstimatedSize());
                    list.addView(child);
                }

                	ImageButton downloadButton = (ImageButton) child.findViewById(R.id.download_icon);
                	if (!canDownload || (AttachmentDetailsActivity.isFileComplete(uri, attachment.getSize()) 
							&& attachment.getStatus() == 5)) {
                		downloadButton.setVisibility(View.GONE);
                } else {
                	downloadButton.setVisibility(View.VISIBLE);
                	downloadButton.setTag(Integer.valueOf(attachmentId));
                	downloadButton.setOnClickListener(this);
                }
            }
        }
    	
    	return hasRemovedOrVisible;
    }
    
    /**
     * True only for a file: URI whose absolute path starts with the private files directory path,
     * so the data-directory file "files/a.bin" counts as internal. An unparseable URI is logged
     * and treated as not internal.
     */
    private boolean isInternalFile(Context context, String uriString) {
		boolean internal = false;
		if(uriString != null && uriString.startsWith("file:")) {
        	try {
				URI uri = new URI(uriString);
				File subDirectory = new File(uri);
				File directory = context.getFileStreamPath(""); // Private files directory
				String privateDirPath = directory.getAbsolutePath();
				String filePath = subDirectory.getAbsolutePath();
				internal = filePath.startsWith(privateDirPath);
			} catch (URISyntaxException e) {
        		Z7Logger.error("EmailViewerBase", "Can't parse attachment URI: " + uriString);
			}
        }
		return internal;
	}
    
    /**
     * Finds a row by its Integer tag, the attachment id; children with other tags are skipped.
     */
    private View findAttachmentView( LinearLayout attachmentList, int id) {
    	int children = attachmentList.getChildCount();
		for(int i=0;i<children;i++) {
    		View child = attachmentList.getChildAt(i);
    		if(child.getTag() instanceof Integer) {
    			if(((Number)child.getTag()).intValue() == id) {
    				return child;
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Shows the real size when it is positive and the estimate otherwise, for example 0 and 5120
     * shows the formatted 5120 bytes. The row id is set to attachment_list_item so onClick routes
     * its clicks.
     */
    private View createAttachmentView(int id, String filename, long fileSize, long estimatedSize) {
        View attachmentView = getLayoutInflater().inflate(R.layout.attachment_list_item, null);
        ((TextView)attachmentView.findViewById(R.id.attachment_name)).setText(filename);
        ((TextView)attachmentView.findViewById(R.id.attachment_size)).setText(Formatter.formatFileSize(this, fileSize > 0 ? fileSize : estimatedSize));
        attachmentView.setOnClickListener(this);
        attachmentView.setTag(Integer.valueOf(id));
        attachmentView.setId(R.id.attachment_list_item);
        
        if (message.isMeetingInvite()) {
            ImageView attachmentIcon = (ImageView) attachmentView.findViewById(R.id.attachment_icon);
            attachmentIcon.setImageResource(R.drawable.email_attach_voicemail);
        }
        
        return attachmentView;
    }
    
    /**
     * Cancels pending requests, then steps the cursor. Stepping past either end puts the cursor
     * back on the end row and returns false, for example forward from the last of three rows stays
     * on row 2. Otherwise it picks the slide direction, clears the old state, rescans for the new
     * id, restarts the refresher and shows the new view.
     */
    protected boolean moveToMessage(boolean toPrevious) {
        messageController.cancelRequests();
        if (!toPrevious) {
            cursor.moveToNext();
            if (cursor.isAfterLast()) {
                cursor.moveToLast();
                return false;
            } else {
                viewSwitcher.setInAnimation(nextInAnimation);
                viewSwitcher.setOutAnimation(nextOutAnimation);
            }
        } else {
            cursor.moveToPrevious();
            if (cursor.isBeforeFirst()) {
                cursor.moveToFirst();
                return false;
            } else {
                viewSwitcher.setInAnimation(prevInAnimation);
                viewSwitcher.setOutAnimation(prevOutAnimation);
            }
        }
        long newMessageId = EmailDataImpl.readId(cursor);

        disposeEmailView();
        // Now move to the next/prev message
        selectMessage(newMessageId);
        initEmailView();
        showNextMessageView();

        return true;
    }

    /**
     * Adds the new view before showing it and removes the old one only afterwards, so the
     * animation runs between them and the switcher keeps just the current view.
     */
    protected void showNextMessageView() {
        View old = viewSwitcher.getCurrentView();
        viewSwitcher.addView(makeView());
        viewSwitcher.showNext();
        if (old != null) {
            viewSwitcher.removeView(old);
        }
        headerLayout.requestFocus();
        updateFocusOrder();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Z7Logger.info("EmailViewerBase", "onActivityResult :" + requestCode);
        // After a synced folder is picked, the message is moved and the viewer closes only when
        // the target differs from the current folder; an id of 0 is just logged. An unsynced
        // target shows a dialog offering to open the folder settings.
        if (requestCode == 1 && resultCode == RESULT_OK) {
        	if (data.getBooleanExtra("folder_is_synced", false)) {
        		int folderId = data.getIntExtra("folder", -1);
		        int messageId = data.getIntExtra("associated_message_id", 0);  
        		if (messageId == 0) {
        			Z7Logger.warn("EmailViewerBase", "Missing message id after move target selection");
        		} else if (folderId != messageController.getFolderId()) {
        			Z7Logger.debug("EmailViewerBase", "Message " + messageId + " should be moved to folder " + folderId);
        			messageController.moveToFolder(folderId);
        			finish();
        		}
        	} else {
        		new AlertDialog.Builder(EmailViewerBase.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.email_cannot_move_email_to_non_synced_folder)
                    .setPositiveButton(R.string.email_button_sync_folder_settings, new OpenFolderListViewerListener(this))
                    .setNegativeButton(R.string.button_cancel, new NoOpDialogListener(this))
                    .create()
                    .show();
        	}
        } else if(requestCode == 2) {
        	needsRefresh = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Requeries the cursor and rescans for the current id so message is rebuilt from the refreshed
     * row before the view state is restored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Z7Logger.info("EmailViewerBase", "onResume");
        if (cursor != null) {
          cursor.requery();
          // make sure the message is selected when the activity is resumed.
          selectMessage(message.getId());
        }
        initEmailView();
    }

	/**
	 * Applies a pending refresh first, then starts the refresher, which is created once and
	 * reused. It resets any pending delete and, when the controller is idle, hides the busy
	 * indicator and recomputes the buttons.
	 */
	final void initEmailView() {
		Z7Logger.verbose("EmailViewerBase", "initEmailView");
		
		if(needsRefresh) {
			needsRefresh = false;
			populateAttachments((LinearLayout) findViewById(R.id.attachment_list));
			showNextMessageView(); // Update UI state
		}

		if (refreshTask == null) {
			refreshTask = new MessageRefresher(this, handler);
		}
		refreshTask.start();

		if (pendingAction != null) {
			pendingAction.reset();
		}
		
        if (!messageController.isBusy()) {
            busyIndicator.setVisibility(View.GONE);
            updateBodyButtons();
        }
    }
    
    /**
     * Ends the account's downloading notifications, stops the refresher and resets the pending
     * delete. The body mode and image flag are cleared so the next message starts in plain mode
     * and reads its own image setting.
     */
    final void disposeEmailView() {
        Z7Logger.verbose("EmailViewerBase", "disposeEmailView");
		setMessageDownloading(message, true);
		
		// De-register from callbacks
		if(refreshTask != null) {
			refreshTask.stop();
		}
		if (pendingAction != null) {
			pendingAction.reset();
		}
		
		// Reset state
		bodyMode = modePlainText;
		showHtmlImages = null;
    }
    
    @Override
    protected void onPause() {
        Z7Logger.info("EmailViewerBase", "onPause");
        super.onPause();
    }
    
    /**
     * Only the delete dialog's positive button uses this listener, so any call here means the
     * delete was confirmed.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	deleteCurrentMessage();
    }
    
    /**
     * Skipped while an earlier delete is still pending. It probes neighbours to choose the next
     * message. If a previous row exists, movement is -1 and the viewer moves back. If the current
     * row is first, move(2) lands on the row after it, and finding nothing there means it was the
     * only row, so the activity finishes. The position is restored before moving so the step
     * starts from the deleted row. For example, on row 0 of five, the viewer goes forward to row
     * 1.
     */
    protected void deleteCurrentMessage() {
    	if(pendingAction == null) {
    		pendingAction = new PendingDeleteTask(this, messageController.getFolderId());
    	}

        // Only perform the delete if no other operation is pending
        boolean isOperationPending = pendingAction.isPending();
        if(isOperationPending == false) {
		    pendingAction.schedule(messageController.getMessageId());
		    int position = cursor.getPosition();
		    
		    // Move to the next message
		    cursor.moveToPrevious();
		    int movement;
		    if (cursor.isBeforeFirst()) {
		        // You were at the first message, so move 2 steps
		        cursor.move(2);
	
		        if (cursor.isAfterLast()) {
		            // Deletion of the last visible message, close the activity
		            finish();
		            movement = 0;
		        } else {
		            movement = 1;
		        }
		    } else {
		        movement = -1;
		    }
	
		    messageController.delete();
		
		    // Move to the appropriate message (restore)
		    cursor.moveToPosition(position);
		    moveToMessage(movement == -1);
        }
    }
    
    /**
     * Sees every touch first through dispatchTouchEvent; a touch it consumes never reaches the
     * views.
     */
    GestureDetector gestureDetector = new GestureDetector(new FlingGestureListener(this));
    boolean gestureConsumed = false;
    
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
   		if(gestureDetector.onTouchEvent(ev)) {
			return true;
		}

		return super.dispatchTouchEvent(ev);
	}
    
    /**
     * Closes the viewer only when the removed account owns the displayed message.
     */
    @Override
    protected void onAccountRemoved(int accountId) {
    	super.onAccountRemoved(accountId);
    	
        if (message != null && message.getAccountId() == accountId) {
        	Z7Logger.debug("EmailViewerBase", "Account " + accountId + " got removed, finishing activity");
            finish();
        }
    }

	/**
	 * True only while the body is shown in HTML mode.
	 */
	protected boolean isHtmlMode() {
		return bodyMode == modeHtml;
	}
   
}
