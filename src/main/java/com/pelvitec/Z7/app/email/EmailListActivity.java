/*
 * Shows a list of emails for one account folder, or for several accounts when unifiedList is set.
 * The list is backed by EmailListAdapter and EmailListCursorSource. User actions from the option
 * menu, per-row context menus and a multiselect footer go either to the account manager's message
 * operations or to editor, viewer and folder-picker activities. onCreate reads the account and
 * folder from the launching intent and builds the adapter. search, clearSearch, setSortOrder and
 * switchFolder each swap the adapter's cursor source, and queryEmails picks its query by whether
 * folderId is -1. Folder picks come back through onActivityResult with request code 1 to switch
 * folders or 2 to move a message, and new-email notifications for the account are suppressed
 * between onResume and onPause.
 */
package com.pelvitec.Z7.app.email;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AccountFilters;
import com.pelvitec.Z7.app.AccountsAdapter;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.ConnectionStatus;
import com.pelvitec.Z7.app.FolderList;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.app.notification.ClientNotificationManager;
import com.pelvitec.Z7.app.notification.NotificationType;
import com.pelvitec.Z7.app.widget.AbstractFrontActivity;
import com.pelvitec.Z7.common.account.AccountValidator;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.common.pim.ActivityContentQueryProvider;
import com.pelvitec.Z7.common.pim.Attachment;
import com.pelvitec.Z7.common.pim.EmailData;
import com.pelvitec.Z7.common.pim.EmailDataImpl;
import com.pelvitec.Z7.common.pim.EmailQueries;
import com.pelvitec.Z7.account2.AccountService;
import com.pelvitec.account.proxy.IndexCallback;
import com.pelvitec.Z7.mail.service.EmailRef;
import com.pelvitec.Z7.mail.service.MailService;
import com.pelvitec.Z7.mail.service.MessageController;
import com.pelvitec.Z7.mail.service.MessageOperations;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Date;
import java.util.List;

/**
 * Implements OnItemClickListener so onCreate can install itself as the list's click handler.
 * onItemClick then returns the picked URI, opens the editor for special id 4, or opens the viewer.
 */
public class EmailListActivity extends Z7AppBaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "EmailListActivity";

    /**
     * Read from the "account_id" extra, defaulting to 0. It keys the account lookups,
     * notifications and queries here, and switchFolder leaves it unchanged.
     */
    protected int accountId;

    protected TextView accountNameView;

    /**
     * A value of -1 makes queryEmails query by folderSpecialId instead. The read-fully context
     * item also needs it to be above 0.
     */
    protected int folderId;

    protected TextView folderNameView;

    protected String accountType;

    protected String accountName;

    /**
     * onCreate overwrites this empty default with the "folder_name" extra. updateTitles shows it
     * after a " - " prefix.
     */
    protected String folderName = "";

    /**
     * Only read by this class. When true, the notification frame is hidden, new mail omits
     * account_id, and compose visibility is checked across a set of accounts.
     */
    protected boolean unifiedList = false;

    protected EmailListAdapter adapter;

    /**
     * ORDER BY clauses handed to EmailListCursorSource. Date puts the newest delivery first, while
     * sender and subject compare upper-cased text so case doesn't change the order.
     */
    private static final String ORDER_BY_DATE = "delivery_time DESC";

    private static final String ORDER_BY_SENDER = "UPPER(_from) ASC";

    private static final String ORDER_BY_SUBJECT = "UPPER(subject) ASC";

    /**
     * Matched against the three constants in onPrepareOptionsMenu to check a sort item. Any other
     * value checks the date item.
     */
    private String sortOrder = ORDER_BY_DATE;

    // enables the check email menu item
    boolean checkEnabled = true;

    /**
     * Drives the filter frame's visibility. search sets it and clearSearch resets it.
     */
    private boolean searching = false;

    /**
     * Shown in the filter frame together with the current row count.
     */
    private String searchQuery;

    private ListView listView;

    private TextView emptyView;

    private View notificationFrame;

    private TextView notificationText;

    private ImageView notificationIcon;

    private ProgressBar statusProgressBar;

    /**
     * Added in onResume and removed in onPause, so it only receives account updates while the
     * activity is in front.
     */
    private IndexCallback accountListener = new EmailListUpdater(this);

    /**
     * Looked up on the first updateMultiselectFooter call, which also binds its buttons that one
     * time.
     */
    private View multiselectFooter;
    
    /**
     * Defaults to 1 when the intent lacks it. It is compared with 2 and 4 in the menus and click
     * handling, and queryEmails uses it in place of folderId when that is -1.
     */
    int folderSpecialId;

    /**
     * Registered with clientApp in onCreate and unregistered in onDestroy.
     */
    private ServiceEventListener syncListener;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.email_headers);
        this.appLockEnabled = true;
        accountNameView = (TextView)findViewById(R.id.text_account_name);
        // Caps the account name at three quarters of the display width; for example, a 480 px
        // display gives a 360 px maximum.
        accountNameView.setMaxWidth(getWindowManager().getDefaultDisplay().getWidth() * 3/4);

        folderNameView = (TextView)findViewById(R.id.text_folder_name);
        listView = (ListView)findViewById(R.id.list_content);
        emptyView = (TextView) findViewById(R.id.list_empty);
        // The list then shows emptyView by itself whenever the adapter has no rows.
        listView.setEmptyView(emptyView);
       
        notificationFrame = findViewById(R.id.notification_frame);
        notificationIcon = (ImageView) findViewById(R.id.notification_icon);
        notificationText = (TextView) findViewById(R.id.notification_text);
        statusProgressBar = (ProgressBar) findViewById(R.id.status_progress_bar);
       
        Intent intent = getIntent();
        // Missing extras fall back to account 0, folder 0 and special id 1, while the string
        // extras become null.
        accountId = intent.getIntExtra("account_id", 0);
        accountType = intent.getStringExtra("am_type");
        accountName = intent.getStringExtra("account_name");
        folderId = intent.getIntExtra("folder", 0);
        folderSpecialId = intent.getIntExtra("folder_special_id", 1);
        folderName = intent.getStringExtra("folder_name");
        // Runs before the adapter exists and only touches the title views and accountName, which
        // it may replace with the provider's stored name.
        updateTitles();

        String sort = intent.getStringExtra("sort");
        // A sort from the intent wins; without one the list starts newest first.
        String initialSort = sort == null ? ORDER_BY_DATE : sort;
        // A null filter gives the unfiltered list. The folder's special id and unifiedList are
        // passed on to the adapter.
        adapter = new EmailListAdapter(this, new EmailListCursorSource(this, null, initialSort), folderSpecialId, unifiedList);
        // Multiselect is turned on by an integer resource, and any non-zero value enables it,
        // starting selection with a ReloadCallback.
        boolean multiSelect = (getResources().getInteger(R.integer.email_multiselect)
                != 0);

        if (multiSelect) {
            adapter.startSelection(new ReloadCallback(this));
        }
       
        listView.setAdapter(adapter);
        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemClickListener(this);

        // searching is still false here, so this hides the filter frame.
        updateFilterFrame();

        // Registers uiHandler under callback id 71; onDestroy unregisters the same id.
        callbackRegistry.registerCallback(71, uiHandler);
        syncListener = new ServiceEventListener(this, uiHandler);
        clientApp.registerListener(syncListener);
    }

    /**
     * Runs the query here so the row count can be checked first. With no hits the cursor is closed
     * and a toast shown while the current list stays; otherwise the open cursor goes into a new
     * cursor source. The sort comes from the launch intent, not from sortOrder.
     */
    public void search(String query) {
        searchQuery = query;
        searching = true;
        String sort = getIntent().getStringExtra("sort");
        Cursor cursor = queryEmails(query, sort);
        int count = cursor.getCount();
        if (count == 0) {
            cursor.close();
           
            Toast toast = Toast.makeText(this, R.string.email_search_nothing_found_message, Toast.LENGTH_LONG);
            toast.show();
        } else {
            adapter.setCursor(new EmailListCursorSource(this, query, sort, cursor));
            // Called after setCursor so the count shown in the frame is the new result's.
            updateFilterFrame();
        }
    }
   

    /**
     * While searching, the frame reads as the query followed by the adapter's count, e.g. "invoice
     * (12)", and a tap on it goes to CloseFilterListener. Otherwise the frame is gone.
     */
    private void updateFilterFrame() {
        View frame = findViewById(R.id.filter_frame);
        frame.setVisibility(searching ? View.VISIBLE : View.GONE);
        if (searching) {
            TextView text = (TextView) findViewById(R.id.text);
            text.setText(searchQuery + " (" + adapter.getCount() + ")");
            frame.setOnClickListener(new CloseFilterListener(this));
        }
    }

    public void clearSearch() {
        // Restores the unfiltered list with the intent's sort. searching is reset before
        // updateFilterFrame so the frame is hidden.
        String sort = getIntent().getStringExtra("sort");
        adapter.setCursor(new EmailListCursorSource(this, null, sort));
        searching = false;
        updateFilterFrame();
    }

    @Override
    protected void onResume() {
       
        Z7Logger.finest(TAG, "onResume: " + accountId + " isUnifiedList:" + unifiedList);
       
        super.onResume();
        // The cast needs this activity to be hosted inside an AbstractFrontActivity parent.
        adapter.refreshSelection();
        ((AbstractFrontActivity) getParent()).refreshTabIndex();
       
        accountManager.addAccountListener(accountListener);
       
        // Each resume registers a new RefreshNotifier with the account manager.
        registerAccountListener();

        updateTitles();

        // Clears any posted new-email notification for this account, then stops new ones while the
        // list is in view. onPause turns them back on.
        clearNewEmailNotifications();
        updateNewEmailNotifications(false);
    }

    @Override
    protected void onPause() {

        Z7Logger.finest(TAG, "onPause");
       
        super.onPause();
        accountManager.removeAccountListener(accountListener);
        updateNewEmailNotifications(true);
    }

    /**
     * Also called from onActivityResult for every result except a successful request 1.
     */
    private void clearNewEmailNotifications() {
        ClientNotificationManager.getInstance(getApplicationContext())
                .removeNotification(accountId,
                        NotificationType.NEW_EMAIL);
    }

    /**
     * true re-enables NEW_EMAIL notifications for the account, and false suppresses them.
     */
    private void updateNewEmailNotifications(boolean forceEnable) {
        ClientNotificationManager manager = ClientNotificationManager
                .getInstance(getApplicationContext());

        if (forceEnable) {
            manager.enableNotifications(accountId,
                    NotificationType.NEW_EMAIL);
        } else {
            manager.disableNotifications(accountId,
                    NotificationType.NEW_EMAIL);
        }
    }

    private void prepareDraftEditing() {
        // nothing to prepare
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations made in onCreate before the base teardown runs.
        callbackRegistry.unregisterCallback(71, uiHandler);
        clientApp.unregisterListener(syncListener);
        super.onDestroy();
    }
   
   
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.email_list, menu);

        // Adds alternative actions from any activity that declares CATEGORY_ALTERNATIVE for the
        // emails URI, grouped so onPrepareOptionsMenu can remove them.
        Intent intent = new Intent(null, Emails.emailsUri);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(
                Menu.CATEGORY_ALTERNATIVE, 0, 0,
                new ComponentName(this, EmailListActivity.class), null, intent, 0, null);

        // The list starts in date order, so that item begins checked.
        MenuItem item = menu.findItem(R.id.sort_date);
        if (item != null) {
            item.setChecked(true);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // With an empty list, the alternative group added in onCreateOptionsMenu is removed.
        boolean haveItems = !adapter.isEmpty();

        MenuItem checkEmailItem = menu.findItem(R.id.check_email);

        Z7Logger.finest(TAG, "onPrepareOptionsMenu haveItems:" + haveItems);

        if (haveItems) {
            Uri uri =  ContentUris.withAppendedId(Emails.emailsUri, listView.getSelectedItemId());
            Intent[] specifics = new Intent[1];
            specifics[0] = new Intent(Intent.ACTION_VIEW, uri);
            MenuItem[] items = new MenuItem[1];
            Intent intent = new Intent(null, uri);
            intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
            if (items[0] != null) {
                items[0].setShortcut('1', 'v');
            }
        } else {
            menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);
        }
       
        // Right after an upgrade, as AppUtility reports it, both check-email and new-mail are
        // disabled. Check-email also needs checkEnabled.
        boolean isUpgradeNew = AppUtility.isLatestUpgradeNew(this);
       
        if (checkEmailItem != null) {
            checkEmailItem.setEnabled(!isUpgradeNew && checkEnabled);
        }

        MenuItem newMailItem = menu.findItem(R.id.new_mail);
        newMailItem.setEnabled(!isUpgradeNew);

        // Keeps the checked sort item in step with sortOrder each time the menu opens.
        MenuItem item = null;
        if (ORDER_BY_SUBJECT.equals(sortOrder)) {
            item = menu.findItem(R.id.sort_subject);
        } else if (ORDER_BY_SENDER.equals(sortOrder)) {
            item = menu.findItem(R.id.sort_sender);
        } else {
            item = menu.findItem(R.id.sort_date);
        }
        if (item != null) {
            item.setChecked(true);
        }

        if (!unifiedList) {
            // New-mail visibility follows whether this account's filter, resolved with 256 and
            // ACCEPT_ALL, accepts "compose".
            AccountService account = accountManager.getAccount(accountId);
            AccountValidator v =
                    AccountFilters.resolveFilter(account, 256,
                            AccountFilters.ACCEPT_ALL);
            newMailItem.setVisible(v.accept("compose"));

            // Pause shows while the account isn't paused and resume while it is, so at most one of
            // the two appears.
            boolean isConnected = accountManager.getAccount(accountId)
                    .isPaused();
            MenuItem resume = menu.findItem(R.id.account_menu_pause);
            if (resume != null) {
                resume.setVisible(!isConnected);
            }
            MenuItem stop = menu.findItem(R.id.account_menu_resume);
            if (stop != null) {
                stop.setVisible(isConnected);
            }

        } else {
            // New mail is offered if at least one account with scope 0, 1, 2, 3 or 8 accepts
            // "compose"; with no such account it stays hidden.
            boolean enabled = false;
            List<AccountService> accounts = accountManager.getAccountStore()
                    .queryAccounts("scope IN (0, 1, 2, 3, 8)", (String[])null);
            for (AccountService account : accounts) {
                AccountValidator v =
                        AccountFilters.resolveFilter(account, 256,
                                AccountFilters.ACCEPT_ALL);
                enabled |= v.accept("compose");
            }
            newMailItem.setVisible(enabled);

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       
        Z7Logger.finest(TAG, "onOptionsItemSelected " + item);
       
        // Every item handled here returns true; unknown items go to the base class.
        boolean status = false;
        switch (item.getItemId()) {
            case R.id.account_menu_resume:
                accountManager.getAccount(accountId).resume();
                status = true;
                break;
            case R.id.account_menu_pause:
                accountManager.getAccount(accountId).pause();
                status = true;
                break;
            case R.id.check_email:
                checkEmail();
                status = true;
                break;
            case R.id.new_mail:
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setClass(this, EmailEditor.class);
                intent.setData(Emails.emailsUri);
                // Only a single-account list ties the new email to an account.
                if (!this.unifiedList) {
                    intent.putExtra("account_id", accountId);
                }
                startActivity(intent);
                status = true;
                break;
            case R.id.settings:
                EmailHomeActivity.launchAccountSettings(this, clientApp, accountType, accountId);
                status = true;
                break;
            case R.id.sort_date:
                // Sort items flip their check mark and then rebuild the cursor through
                // setSortOrder.
                item.setChecked(!item.isChecked());
                status = setSortOrder(ORDER_BY_DATE);
                break;
            case R.id.sort_sender:
                item.setChecked(!item.isChecked());
                status = setSortOrder(ORDER_BY_SENDER);
                break;
            case R.id.sort_subject:
                item.setChecked(!item.isChecked());
                status = setSortOrder(ORDER_BY_SUBJECT);
                break;
            case R.id.change_folder:
                Intent folderIntent = new Intent(this, FolderList.class);
                folderIntent.putExtra("account_id", accountId);
                folderIntent.putExtra("settings_mode", 0);
                // Request code 1 is handled in onActivityResult as a folder switch.
                startActivityForResult(folderIntent, 1);
                status = true;
                break;
            default:
                status = super.onOptionsItemSelected(item);
                break;
        }
        return status;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Only adapter-backed menus carry a row position. Any other menuInfo type is logged and no
        // menu is built.
        AdapterView.AdapterContextMenuInfo info = null;
        try {
            info = ((AdapterView.AdapterContextMenuInfo) menuInfo);
        } catch (ClassCastException e) {
            Z7Logger.severe(TAG, "bad menuInfo", e);
            return;
        }

        getMenuInflater().inflate(R.menu.email_item, menu);
        // For special id 2, moving, marking, forwarding, reply-all, delete and voice play are
        // hidden.
        boolean msgSpecialData = folderSpecialId == 2;
       
        boolean movingDisabled = msgSpecialData;
       
        Cursor emailCursor = (Cursor) adapter.getItem(info.position);
        // When the row can be read, the filter is resolved for the message's own account, which
        // can differ from accountId in the unified list.
        int messageAccountId = accountId;
        EmailData emailData = null;
        if (emailCursor != null) {
            emailData = new EmailDataImpl(emailCursor, getApplicationContext());
            messageAccountId = emailData.getAccountId();
       }
       
        AccountValidator av =
                AccountFilters.resolveFilter(accountManager
                        .getAccount(messageAccountId), 256,
                        AccountFilters.ACCEPT_ALL);
        MenuItem moveItem = menu.findItem(R.id.mail_move_to_folder);
        // Moving is also hidden for special id 4 and when the filter rejects "move".
        moveItem.setVisible(folderSpecialId != 4
                  && !movingDisabled && av.accept("move"));
       
        if (emailData != null) {
            boolean isUnread = emailData.isUnread();
            MenuItem mi = menu.findItem(R.id.mail_read_unread);
            // The item follows the email's state: an unread email offers mark-read checked against
            // "mark-read", and a read one offers mark-unread checked against "mark-unread".
            mi.setTitle(getText(isUnread ? R.string.commandMarkRead : R.string.commandMarkUnread));
            mi.setVisible(!msgSpecialData
                    && (isUnread ? av.accept("mark-read") : av
                            .accept("mark-unread")));
            // A non-zero value is treated as a byte count. When the folder is above 0 and should
            // sync, it is formatted with Formatter.formatFileSize into the {0} of the
            // read-full-text title.
            int bodySize = emailData.getMissingBodyFlag();
            if (bodySize != 0 && folderId > 0) {
                if (AppUtility.shouldSyncFolder(this, accountManager, messageAccountId, folderId, folderSpecialId)) {
                    mi = menu.findItem(R.id.mail_read_fully);
                    mi.setVisible(true);
                    mi.setTitle(getString(R.string.read_full_text).replace(
                            "{0}", Formatter.formatFileSize(this, bodySize)));
                }
            }
        }
       
        // Right after an upgrade, forward, reply and reply-all are disabled rather than hidden,
        // and their visibility still follows the filter.
        boolean isUpgradeNew = AppUtility.isLatestUpgradeNew(this);
       
        MenuItem mi = menu.findItem(R.id.mail_forward);
       
        mi.setEnabled(!isUpgradeNew);
        mi.setVisible(!msgSpecialData && av.accept("forward") && av.accept("compose"));
        mi = menu.findItem(R.id.mail_reply);
        mi.setEnabled(!isUpgradeNew);
        mi.setVisible(av.accept("reply"));
        mi = menu.findItem(R.id.mail_reply_all);
        mi.setEnabled(!isUpgradeNew);
        mi.setVisible(!msgSpecialData && av.accept("reply-all"));
        mi = menu.findItem(R.id.mail_delete);
        mi.setVisible(!msgSpecialData && av.accept("delete"));

        boolean meetingInvite = false;
        mi = menu.findItem(R.id.mail_voice_play);
        // Voice play starts hidden. For a meeting invite it shows outside special id 2, and reply
        // and reply-all are hidden whatever the filter allowed.
        mi.setVisible(false);

        if (emailData != null) {
            meetingInvite = emailData.isMeetingInvite();
            if (meetingInvite) {
                mi.setVisible(!msgSpecialData);
                mi = menu.findItem(R.id.mail_reply);
                mi.setVisible(false);
                mi = menu.findItem(R.id.mail_reply_all);
                mi.setVisible(false);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Z7Logger.finest(TAG, "onContextItemSelected " + item);
       
        AdapterView.AdapterContextMenuInfo menuInfo;
        EmailData emailData;
        EmailRef message;
        boolean markRead;
        // The row is read once before the switch, so every action works from the same EmailData
        // and EmailRef. Only ClassCastException is caught.
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            emailData = new EmailDataImpl((Cursor) adapter.getItem(menuInfo.position), getApplicationContext());
            message = new EmailRef(emailData);
            markRead = !emailData.isUnread();
        } catch (ClassCastException e) {
            Z7Logger.severe(TAG, "bad menuInfo", e);
            return false;
        }

        // Returns true only for read/unread and delete; the other handled actions start their
        // activity and return false.
        switch (item.getItemId()) {
            case R.id.mail_compose:
            case R.id.mail_reply:
            case R.id.mail_reply_all:
            case R.id.mail_forward:
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setClass(this, EmailEditor.class);
                intent.setType("vnd.android.cursor.item/vnd.seven.email");
                // Compose and any other unmapped item get action code 0.
                intent.putExtra("message_action", getMessageAction(item.getItemId()));
                intent.putExtra("orig_message_id", message.getMessageId());
                intent.putExtra("account_id", emailData.getAccountId());
                intent.putExtra("folder_special_id", folderSpecialId);

                startActivity(intent);
                break;
                
            case R.id.mail_read_fully:
                Z7Logger.fine(TAG, "Read fully for " + message);
                // Reuses the incoming intent, so its extras travel to the viewer along with
                // downloadBody true and downloadBodyConfirm false.
                intent = getIntent();
                intent.setClass(this, EmailViewer.class);
                intent.putExtra("message_id", message.getMessageId());
                intent.putExtra("downloadBody", true);
                intent.putExtra("downloadBodyConfirm", false);
                startActivity(intent);
                break;

            case R.id.mail_read_unread:
                Z7Logger.fine(TAG, "Mark read/unread for " + message);
                // markRead holds whether the email is already read, so !markRead marks an unread
                // email read and a read one unread.
                markMessagesRead(new EmailRef[] { message }, !markRead);
                return true;

            case R.id.mail_voice_play:
                List<Attachment> attachments = emailData.getAttachments();
                // Only the first attachment is used. Its details screen also needs the message
                // folder's special id, and -1 from the lookup skips it.
                if (attachments.size() > 0) {
                    Attachment attachment = attachments.get(0);
                    if (AttachmentUtil.openAttachment(this, emailData, attachment)) {
                        int specialId = getSpecialIdForMessage(emailData);
                        if (specialId != -1) {
                            intent = AttachmentUtil.buildDetailsIntent(this, emailData,
                                    attachment, specialId);
                            if (null != intent) {
                                startActivity(intent);
                            }
                        }
                    }
                } else {
                    Toast.makeText(this,
                            getResources().getString(R.string.no_attachment_message),
                            Toast.LENGTH_SHORT).show();
                }
                break;
                
            case R.id.mail_delete:
                Z7Logger.fine(TAG, "Delete for " + message);
                EmailRef[] messages = new EmailRef[] { message };
                // Deletion waits for the dialog; false goes to DeleteConfirmListener as the
                // markRead flag.
                confirmDelete(messages, false);
                return true;

            case R.id.mail_move_to_folder:
                Intent folderIntent = new Intent(this, FolderList.class);
                folderIntent.putExtra("account_id", message.getAccountId());

                folderIntent.putExtra("settings_mode", 0);
                // The message id is narrowed to int for the extra. Request code 2 in
                // onActivityResult reads it back along with the folder id.
                folderIntent.putExtra("associated_message_id",
                        (int) message.getMessageId());
                folderIntent.putExtra("associated_message_folder_id",
                        message.getFolderId());
                startActivityForResult(folderIntent, 2);
                break;

        }

        return false;
    }

    /**
     * No dismisses without action. Yes hands the messages and flag to DeleteConfirmListener.
     */
    void confirmDelete(final EmailRef[] messages, final boolean markRead) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(getResources().getString(R.string.deleteConfirmation));
        builder.setMessage(R.string.email_confirm_discard);
        builder.setNegativeButton(R.string.button_no, null);
        builder.setPositiveButton(R.string.button_yes, new DeleteConfirmListener(this, messages, markRead));
        builder.create();
        builder.show();
    }

    /**
     * Deletes with no confirmation of its own, so callers such as confirmDelete's listener must
     * confirm first.
     */
    void deleteMessages(final EmailRef[] messages) {
        accountManager.getCallbacks().deleteMessages(messages);
    }

    /**
     * Marks every given message in one batch call: read when isRead is true, unread otherwise.
     */
    final void markMessagesRead(final EmailRef[] messages, final boolean isRead) {
        MessageOperations operations = accountManager.getCallbacks();
        if (isRead) {
            operations.markRead(messages);
        } else {
            operations.markUnread(messages);
        }
    }

    /**
     * Maps reply to 1, reply-all to 2, forward to 3, and any other id to 0.
     */
    private static int getMessageAction(int itemId) {
        int action;
        switch (itemId) {
            case R.id.mail_forward:
                action = 3;
                break;
            case R.id.mail_reply:
                action = 1;
                break;
            case R.id.mail_reply_all:
                action = 2;
                break;
            default:
                action = 0;
                break;
        }
        return action;
    }

    /**
     * Sets the sort order to the desired setting and base cursor is requeried
     * 
     * @param sort the new sort order
     */
    protected boolean setSortOrder(String sort) {
        // Always returns true so onOptionsItemSelected reports the sort item as handled. The new
        // source gets a null filter.
        adapter.setCursorWithSort(new EmailListCursorSource(this, null, sort), sort);
        sortOrder = sort;
        Z7Logger.finest(TAG, "Cursor changed");
        return true;
    }

    /**
     * accountId stays the same. The sort is reset to date on every folder change, and the cursor
     * is swapped before updateTitles shows the new name.
     */
    public void switchFolder(int folderId, int folderSpecialId, String folderName) {
        this.folderId = folderId;
        this.folderName = folderName;
        this.folderSpecialId = folderSpecialId;
       
        adapter.setCursorWithType(new EmailListCursorSource(this, null, ORDER_BY_DATE), folderSpecialId);
        sortOrder = ORDER_BY_DATE;

        Z7Logger.finest(TAG, "Cursor changed, folderId:" + folderId + ", folderSpecialId:" + folderSpecialId);
       
        updateTitles();
    }

    protected void updateTitles() {
        // Prefers the name stored in the accounts provider, at column 2 of
        // AccountsAdapter.PROJECTION. If the query returns null or no row, the previous
        // accountName is kept.
        Cursor cursor = getContentResolver().query(Accounts.accountsUri,
                AccountsAdapter.PROJECTION, "account_id=" + accountId,
                null, null);
       
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    accountName = cursor.getString(2);
                }
            } finally {
                cursor.close();
            }
        }
       
        accountNameView.setText(accountName);
        folderNameView.setText(" - " + folderName);
    }

    final void updateMultiselectFooter() {
        // Buttons are bound only on the first call, so later calls just toggle visibility. The
        // footer shows while the adapter has a selection, and hides when the adapter is null or
        // nothing is selected.
        if (multiselectFooter == null) {
            multiselectFooter = findViewById(R.id.footer_multiselect);
           
            bindMarkButton(R.id.btn_mark_read, true);
            bindMarkButton(R.id.btn_mark_unread, false);

            Button deleteSelected = (Button) findViewById(R.id.btn_multi_delete);
            deleteSelected.setOnClickListener(new DeleteAllListener(this));
        }
       
        boolean hasSelection = adapter != null && adapter.hasSelection();
        multiselectFooter.setVisibility(hasSelection ? View.VISIBLE : View.GONE);
    }

    private void bindMarkButton(int id, final boolean isRead) {
        Button mark = (Button) findViewById(id);
        // Both mark buttons share ActionListener, told apart by the read flag.
        mark.setOnClickListener(new ActionListener(this, isRead));
    }

    protected Cursor queryEmails(String filter, String sort) {
        Cursor cursor;
       
        // A folderId of -1 queries the whole account by folderSpecialId; any other id, including
        // the default 0, queries that one folder. Both take the same filter and sort.
        if (folderId == -1) {
            Z7Logger.fine(TAG,
                    "Account [id=" + accountId + ", name=" + accountName + "] folderid is -1, so use special id[" + folderSpecialId + "] to query");
            cursor = EmailQueries.queryAccountEmails(new ActivityContentQueryProvider(this), accountId, folderSpecialId, filter, sort);
        } else {
            cursor = EmailQueries.queryFolderEmailsFiltered(
                        new ActivityContentQueryProvider(this),
                        accountId, folderId, filter, sort);
        }

        return cursor;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Z7Logger.fine(TAG, "onActivityResult :" + requestCode);

        // Request 1 comes from change folder. Inside EmailFront the parent reopens the list;
        // otherwise the switch happens here. Missing extras fall back to folder -1 and special id
        // 0.
        if ((requestCode == 1) && (resultCode == RESULT_OK)) {
            int newFolderId = data.getIntExtra("folder", -1);
            int newFolderSpecialId = data.getIntExtra("folder_special_id", 0);
            String newFolderName = data.getStringExtra("folder_name");
            Z7Logger.info(TAG, "User switched to folder id: " + newFolderId + ", folder name: " + newFolderName);
            Activity parent = getParent();
            if (parent instanceof EmailFront) {
               ((EmailFront) parent).openFolderInList(accountId, newFolderId, newFolderSpecialId, newFolderName);
            } else {
               switchFolder(newFolderId, newFolderSpecialId, newFolderName);
            }
        } else {
            // Request 2 comes from move to folder. A move proceeds only into a synced folder;
            // otherwise a dialog offers folder sync settings.
            if ((requestCode == 2) && (resultCode == RESULT_OK)) {
                boolean folderIsSynced = data.getBooleanExtra("folder_is_synced", false);
                if (folderIsSynced) {
                    int newFolderId = data.getIntExtra("folder", -1);
                    int messageId = data.getIntExtra("associated_message_id", 0);
                    // This local value is the message's account from the result, and it hides the
                    // field of the same name within this block.
                    int accountId = data.getIntExtra("account_id", 0);
                    int msgAccFolderId = data.getIntExtra("associated_message_folder_id", 0);

                    // A result without a message id is only logged.
                    if (messageId == 0) {
                        Z7Logger.severe(TAG, "Missing message id after move target selection");
                    } else {
                        // Picking the folder the list already shows does nothing.
                        if (newFolderId != folderId) {
                            Z7Logger.info(TAG, "Message " + messageId + " should be moved to folder " + newFolderId + " for account: " + accountId);

                            // The pending move is recorded only when the service and message
                            // lookups both succeed; otherwise no move is made.
                            MailService mailSvc = accountManager.getEngine(accountId);
                            MessageController msgCtrl = null;
                            if (mailSvc != null) {
                                msgCtrl = mailSvc.getFolder(messageId, msgAccFolderId);
                            }

                            if (msgCtrl != null) {
                                // The adapter records the pending move before the controller
                                // starts moving the message.
                                adapter.addPendingMove(new EmailRef(messageId, newFolderId, accountId));
                                msgCtrl.moveToFolder(newFolderId);
                            }
                        }
                    }
                } else {
                    AlertDialog messageDialog =
                            new AlertDialog.Builder(this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(R.string.email_cannot_move_email_to_non_synced_folder)
                                    .setPositiveButton(R.string.email_button_sync_folder_settings,
                                            new OpenFolderListListener(this))
                                    .setNegativeButton(R.string.button_cancel,
                                            new CancelDialogListener(this)).create();
                    messageDialog.show();
                }
            }
            // Runs for every result except a successful request 1, including the viewer's request
            // 3.
            clearNewEmailNotifications();
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Passes the launch intent's extras as the search's app data and returns true to consume
        // the request.
        startSearch(null, false, getIntent().getExtras(), false);
        return true;
    }

    @Override
    public void onItemClick(AdapterView l, View v, int position, long id) {
        // The row id becomes the email's content URI, e.g. id 42 appended to the emails URI.
        Uri uri = ContentUris.withAppendedId(Emails.emailsUri, id);
        Z7Logger.fine(TAG, "onListItemClick URI:" + uri);
       
        String action = getIntent().getAction();
        Z7Logger.fine(TAG, "onListItemClick Action:" + action);
        if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
            // The caller is waiting for us to return a message selected by
            // the user. They have clicked on one, so return it now.
            setResult(RESULT_OK, new Intent().setData(uri));
            Z7Logger.severe(TAG, "not currently used?!");
       } else {
            Intent intent = getIntent(); // inherit everything from incoming intent, except:
            intent.putExtra("message_id", id);
            intent.putExtra("account_id", accountId);
            // Special id 4 goes to the editor with from_drafts set. Every other folder opens
            // EmailViewer.
            if (folderSpecialId == 4) {
                // drafts are opened in the editor
                intent.setAction(Intent.ACTION_EDIT);
                intent.setClass(this, EmailEditor.class);
                intent.setData(Uri.withAppendedPath(Emails.emailsUri, String.valueOf(id)));
                intent.putExtra("from_drafts", 1);
                intent.putExtra("folder_special_id", folderSpecialId);
                intent.putExtra("account_id", accountId);

                prepareDraftEditing();
               
                startActivity(intent);
            } else {

                intent.setClass(this, EmailViewer.class); // a regular viewer
                // Request code 3 gets no special handling in onActivityResult beyond clearing
                // notifications.
                intent.putExtra("is_all_emails", unifiedList);

                startActivityForResult(intent, 3);
            }
        }
    }

    private void checkEmail() {
        // Without a network, an error dialog is shown and no check starts. Otherwise the account's
        // engine checks mail and reports to SendReceiveCallback.
        if (!clientApp.isNetworkAvailable()) {
            AppUtility.simpleAlertDialog(this, getText(R.string.general_error_text).toString(),
                    getText(R.string.connection_failure).toString(), null).show();
            return;
        }
        accountManager.getEngine(accountId).checkAccount(
                new SendReceiveCallback(this));
    }

    private void updateNotificationFrame(ConnectionStatus status, Bundle extras) {
        Z7Logger.finest(TAG, "updateNotificationFrame. reason:" + status);

        AccountService account = accountManager.getAccount(accountId);
        // While the account syncs (256), the frame shows checking-email text with a progress bar.
        // When connected or in TRIGGERS and not syncing, it hides.
        boolean receiving = account.isSyncing(256);
        if (status == ConnectionStatus.CONNECTED || status == ConnectionStatus.TRIGGERS) {
            if (!receiving) {
                notificationFrame.setVisibility(View.GONE);
                return;
            }
        }
        String statusText = receiving
                ? getString(R.string.settings_connection_status_checking_email)
                : getString(status.labelId);
        // Any {0} in the label becomes the date and time from extras, or from now; for example, a
        // PAUSED label is filled with paused_since.
        if (statusText.contains("{0}")) {
            long date = extras != null ? extras.getLong("date")
                    : System.currentTimeMillis();
            Date d = new Date(date);
            String time = android.text.format.DateFormat.getTimeFormat(this).format(d);
            statusText = statusText.replace("{0}",
                    android.text.format.DateFormat.getDateFormat(this).format(d) + " " + time);
        }

        notificationText.setText(statusText);
        notificationIcon.setImageResource(ResourceHelper.getConnectionStatusIcon(status));
        // The progress bar and icon swap places, so exactly one of them is visible.
        statusProgressBar.setVisibility(receiving ? View.VISIBLE : View.INVISIBLE);
        notificationIcon.setVisibility(receiving ? View.INVISIBLE : View.VISIBLE);
        notificationFrame.setVisibility(View.VISIBLE);
    }

    final void registerAccountListener() {
        // Registers a fresh RefreshNotifier on each call.
        accountManager.register(new RefreshNotifier(this));
    }

    final void refreshNotificationFrame() {
        // The unified list never shows the status frame, and nothing is updated once the activity
        // is finishing.
        if (unifiedList) {
            notificationFrame.setVisibility(View.GONE);
        } else if (!isFinishing()) {
            ConnectionStatus status =
                    AppUtility.getConnectionState(this, accountManager, accountId);

            // Each state gets its own date: paused_since for PAUSED and last_disconnect for
            // NO_CONNECTION, both falling back to now. Quiet time uses its start and stays 0 when
            // unknown, so no extras are built and the label shows the current time.
            long date = 0;
            if (status == ConnectionStatus.PAUSED) {
                date = PreferencesProvider.forAccount(this, accountId)
                        .getLong("paused_since", System.currentTimeMillis());
           } else if (status == ConnectionStatus.QUIET_TIME) {
                AccountService account = accountManager.getAccount(accountId);
                if (account != null) {
                    Date d = account.getQuietTimeStart();
                    if (d != null) {
                        date = d.getTime();
               }
               }
            } else if (status == ConnectionStatus.NO_CONNECTION) {
                date = PreferencesProvider.forGlobal(this).getLong("last_disconnect",
                        System.currentTimeMillis());
           }
            Bundle extras = null;
            if (date != 0) {
                extras = new Bundle();
                extras.putLong("date", date);
            }
            updateNotificationFrame(status, extras);
        }
    }
   
    /**
     * Returns the special_id of the message's folder. It returns -1 when no row matches, or when
     * any exception is thrown, which is logged first.
     */
    private int getSpecialIdForMessage(EmailData message) {
        int retVal = -1;
        int folderId = message.getFolderId();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(Folders.foldersUri,
                    new String[] {
                            "special_id", "name"
                    }, "_id=" + folderId, null, null);
            if (cursor.moveToFirst()) {
                retVal = cursor.getInt(0);
            }
        } catch (Exception e) {
            Z7Logger.warning(TAG, "Failed querying data for message id " + message.getId(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return retVal;
    }
   
    /**
     * Handler that receives callback and service events.
     */
    Handler uiHandler = new EmailListHandler(this);

}
