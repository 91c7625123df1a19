/*
 * Serves as the entry screen for email. It queries the accounts, then either hands off to
 * provisioning, EmailEditor or EmailViewer and finishes, or builds the fixed home, all and search
 * tabs around a gallery of account tabs. Account tabs open EmailListActivity on that account's
 * inbox through createTabIntent. handleResultIntent, run at creation and for new intents with
 * other actions, selects an account and optionally a special folder from the extras, or forwards
 * ACTION_SEND to the editor. Search intents move off the home and search tabs and pass the query
 * to the current list activity.
 */
package com.pelvitec.Z7.app.email;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AccountsAdapter;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.app.widget.AbstractFrontActivity;
import com.pelvitec.Z7.app.widget.FixedTab;
import com.pelvitec.Z7.app.widget.HeaderViewGalleryTabAdapter;
import com.pelvitec.Z7.app.widget.HeaderViewGalleryTabAdapter.AccountsGalleryAdapter;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;

/**
 * The entry activity into the email part of Z7.
 *
 */
public class EmailFront extends AbstractFrontActivity {

    @Override
    protected void onCreate(Bundle savedInstance) {
        // Keeps accounts with scope 0, 1, 2, 3 or 8 and status other than 5; the last argument is
        // the sort order. The managed cursor is assigned before super.onCreate runs.
        accountsCursor = managedQuery(Accounts.accountsUri, AccountsAdapter.PROJECTION,
                "(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5", null,
         "name_id != 'msn', name_id != 'hotmail' ");

        Intent intent = getIntent();
        String action = intent.getAction();

        super.onCreate(savedInstance);

        // Checks run in order: no accounts, then a send action, then a view action. Each sets
        // layoutEnabled false so the activity finishes instead of building tabs, and a null cursor
        // skips the provisioning check.
        if (accountsCursor != null && accountsCursor.getCount() == 0) {
            // no account available, show provisioning page
            openProvisioning();
            layoutEnabled = false;
        } else if (Intent.ACTION_SEND.equals(action)) {
            // send action
            Intent editorIntent = new Intent(intent);
            // The copy keeps the incoming action, data and extras, so all of them reach
            // EmailEditor.
            editorIntent.setClass(this.getApplicationContext(), EmailEditor.class);
            editorIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(editorIntent);
            layoutEnabled = false;
        } else if ("com.valrevio.Z7.email.VIEW".equals(action)) {
            // open email viewer
            Intent viewerIntent = new Intent(this, EmailViewer.class);
            // Passes the data URI's last path segment as a string, so ".../messages/42" gives
            // "42"; the intent must carry data.
            viewerIntent.putExtra("message_id", intent.getData().getLastPathSegment());
            startActivity(viewerIntent);
            layoutEnabled = false;
        }

        if (!layoutEnabled) {
            finish();
        } else {
            // version with accounts spinner
            AccountsGalleryAdapter adapter = new AccountsGalleryAdapter(this, accountsCursor);
            // Home and all go in the header list and search in the footer list, with the account
            // gallery adapter between them.
            ArrayList<FixedTab> headerTabs = new ArrayList<FixedTab>();

            FixedTab tab;
            tab = createHomeTab();
            tab.view.setTag("home");
            headerTabs.add(tab);
            tab = createAllTab();
            tab.view.setTag("all");
            headerTabs.add(tab);

            ArrayList<FixedTab> footerTabs = new ArrayList<FixedTab>();
            tab = createSearchTab();
            tab.view.setTag("search");
            footerTabs.add(tab);

            setAdapter(new HeaderViewGalleryTabAdapter(headerTabs, footerTabs, adapter));

            final String defTab =
                    PreferencesProvider.forGlobal(this).getString("email_front_default_tab_tag", null);

            // Applied only on a fresh start, so a restored instance keeps its saved tab; a missing
            // or empty preference leaves the default tab.
            if (savedInstance == null && !TextUtils.isEmpty(defTab)) {
                // select the intended default tab 
                tabController.setCurrentTabByTag(defTab);
            }

            // The launch intent's extras are handled only after the tabs exist.
            handleResultIntent(getIntent());

            // Unified Search request
            if (Intent.ACTION_SEARCH.equals(action)) {
                doSearchQuery(intent);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Search and view actions are handled here directly; any other action is logged and passed
        // to handleResultIntent, which may select an account or folder.
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            doSearchQuery(intent);
        } else if ("com.valrevio.Z7.email.VIEW".equals(action)) {
            // open email viewer
            Intent viewerIntent = new Intent(this, EmailViewer.class);
            viewerIntent.putExtra("message_id", intent.getData().getLastPathSegment());
            startActivity(viewerIntent);
        } else {
            Z7Logger.severe("EmailFront", "onNewIntent with action " + action + ", " + intent.getData());
            handleResultIntent(intent);
        }
    }

    private void doSearchQuery(Intent intent) {
        // appData is only logged.
        String query = intent.getStringExtra(SearchManager.QUERY);
        Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
        Z7Logger.finest("EmailFront", "doSearchQuery " + intent + " | " + query + " | " + appData);

        // The home and search tabs cannot take a query, so the all tab is selected before the
        // current activity is checked.
        String tag = tabController.currentTabTag();
        if ("home".equals(tag) || "search".equals(tag)) {
            // select all tab
            selectTagged("all");
        }
        // The tab's activity: the context of its view is the window's own context, not the
        // activity.
        Context context = getCurrentActivity();
        if (context instanceof EmailListActivity) {
            ((EmailListActivity) context).search(query);
        } else {
            Z7Logger.warning("EmailFront", "Search not yet supported for non-EmailList activities.");
        }
    }

    /** open provisioning page */
    private void openProvisioning() {
        // Carries every launch extra into Provisioning, plus "filter" 1 and "prov_go_to_inbox"
        // true; the flags clear activities above it and reset the task if needed.
        Intent prov_intent = new Intent(getApplicationContext(), Provisioning.class);
        prov_intent.putExtras(getIntent());
        prov_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        prov_intent.putExtra("filter", 1);
        prov_intent.putExtra("prov_go_to_inbox", true);
        startActivity(prov_intent);
    }

    /**
     * Builds a fixed tab tagged "all" that runs EmailUnifiedListActivity with the "all" extra
     * true; its gallery view is an accounts_item row showing the all-emails icon. The home and
     * search tabs below follow the same pattern.
     */
    private FixedTab createAllTab() {
        FixedTab tab = new FixedTab(this);
        tab.isFixed = true;

        Intent intent = new Intent(this, EmailUnifiedListActivity.class);
        intent.putExtra("all", true);

        tab.spec = tabController.newTab("all")
                .withIndicatorIcon(this.getString(R.string.email_fixed_view_all_emails),
                    getResources().getDrawable(R.drawable.email_tab_icon_all_emails))
                .withContent(intent);

        final View stdView = inflater.inflate(R.layout.accounts_item, null);
        tab.view = stdView;
        ((ImageView) stdView.findViewById(R.id.icon))
         .setImageResource(R.drawable.email_tab_icon_all_emails);

        return tab;
    }

    private FixedTab createHomeTab() {
        FixedTab tab = new FixedTab(this);
        tab.isFixed = true;

        Intent intent = new Intent(this, EmailHomeActivity.class);

        tab.spec = tabController.newTab("home")
                .withIndicatorIcon(this.getString(R.string.email_fixed_view_home),
                    getResources().getDrawable(R.drawable.tab_icon_home))
                .withContent(intent);

        final View stdView = inflater.inflate(R.layout.accounts_item, null);
        tab.view = stdView;
        ((ImageView) stdView.findViewById(R.id.icon))
        .setImageResource(R.drawable.tab_icon_home);

        return tab;
    }

    private FixedTab createSearchTab() {
        FixedTab tab = new FixedTab(this);
        tab.isFixed = true;

        Intent intent = new Intent(this, ContactSearch.class);

        tab.spec = tabController.newTab("search")
                .withIndicatorIcon(this.getString(R.string.email_fixed_view_search),
                    getResources().getDrawable(R.drawable.tab_icon_search))
                .withContent(intent);

        final View stdView = inflater.inflate(R.layout.accounts_item, null);
        tab.view = stdView;
        ((ImageView) stdView.findViewById(R.id.icon))
        .setImageResource(R.drawable.tab_icon_search);

        return tab;
    }

    /**
     * Reads the account name and am_type from columns 2 and 7 of accountsCursor at its current
     * position, so the caller must first move the cursor to that account's row. The folder extra
     * is the inbox (special id 1), or -1 when the account has no such folder row.
     */
    @Override
    protected Intent createTabIntent(int accountPosition, int accountId) {
        Intent intent = new Intent(this, EmailListActivity.class);

        intent.putExtra("account_id", accountId);
        intent.putExtra("account_name", accountsCursor.getString(2));

        // special id 1 is the inbox
        intent.putExtra("folder", findSpecialFolderId(accountId, 1));
        intent.putExtra("folder_special_id", 1);
        intent.putExtra("folder_name", new ResourceHelper(getResources()).getFolderName(1));
        intent.putExtra("am_type", accountsCursor.getString(7));

        return intent;
    }

    /**
     * For account 4 and special id 1 the selection is "account_id=4 AND special_id=1". Returns the
     * first matching _id, or -1 when nothing matches or the cursor is null; the return inside try
     * still closes the cursor in finally.
     */
    protected int findSpecialFolderId(int accountId, int specialFolderId) {
        Cursor cursor = null;
        String[] projection = new String[]{ "_id" };
        String selection = "account_id=" + accountId + " AND " +
            "special_id=" + specialFolderId;
        cursor = getContentResolver().query(Folders.foldersUri, projection, selection, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * requery refreshes the account list. If no accounts remain and either the welcome-page or
     * disclaimer resource is non-zero, provisioning opens and the base class is not called.
     */
    @Override
    public void handleResultIntent(Intent result) {
        int accountId = result.getIntExtra("account_id", -1);
        Z7Logger.info("EmailFront", "handleExtras " + result.getAction() +
                          ",pos:" + accountId + " Build No. " +
                          this.getResources().getString(R.string.general_binary_version));

        if (accountsCursor != null && accountsCursor.requery() && accountsCursor.getCount() == 0) {
            if (getResources().getInteger(R.integer.client_show_welcome_page) != 0 ||
                    getResources().getInteger(R.integer.sms_warning_page_wireless_disclaimer) != 0) {
                // no account available, show provisioning page
                openProvisioning();
                return;
            }
        }

        int specialFolderId = result.getIntExtra("folder_special_id", -1);
        // Removing the extra stops a later pass over the same intent from opening the folder
        // again.
        result.removeExtra("folder_special_id");
        // Relogin results and intents without an account skip account selection and go on to the
        // send check.
        if (accountId != -1 && !result.getBooleanExtra("relogin", false)) {
            // An unknown account id selects nothing, but the intent still reaches the base class.
            if (moveCursorToAccount(accountId)) {
                selectById(accountId);
                if (specialFolderId != -1) {
                    openFolderInList(accountId,
                                            findSpecialFolderId(accountId, specialFolderId),
                                            specialFolderId,
                                            new ResourceHelper(getResources()).getFolderName(specialFolderId));
                }
            }
        } else {
            String action = result.getAction();
            if (Intent.ACTION_SEND.equals(action)) {
                // Retargets this same intent at EmailEditor and returns without calling the base
                // class.
                result.setClass(this.getApplicationContext(), EmailEditor.class);
                result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(result);
                return;
            }
        }
        super.handleResultIntent(result);
    }

    /**
     * Does nothing unless the current tab's activity is an EmailListActivity.
     */
    public void openFolderInList(int accountId, int folderId, int specialId, String folderName) {
        Context context = getCurrentActivity();
        if (context instanceof EmailListActivity) {
            ((EmailListActivity) context).switchFolder(folderId, specialId, folderName);
        }
    }
}
