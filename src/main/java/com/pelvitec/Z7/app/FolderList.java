/*
 * Shows an account's mail folders as an indented tree, either to pick a folder that is returned
 * through setResult (basic mode) or to toggle per-folder sync (settings mode, set by the
 * "settings_mode" extra). onResume reads the account's feature gate and then calls loadFolders.
 * loadFolders queries the folders provider, filters rows by mode and gate, links children to
 * parents, sorts each level and flattens the tree depth-first into folderEntries for a
 * SimpleAdapter. Sync toggles live in the FolderItem objects and in pendingSyncChanges until Back
 * sends the changed states to the account engine.
 */
package com.pelvitec.Z7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.AccountService;
import com.pelvitec.Z7.common.Z7FeatureGate;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An Activity to browse through the list of folders. Use this for mail move
 * and copy, and sync settings.
 */
public class FolderList extends Z7AppBaseListActivity {

    /**
     * Cursor columns are read by position in loadFolders (0 _id, 1 folder_id, 2 name, 3
     * special_id, 4 kept_in_sync), so reordering this array changes which value feeds each
     * FolderItem constructor argument.
     */
    private static final String[] projectionColumns = new String[] { 
            "_id",
            "folder_id",
            "name", 
            "special_id",
            "kept_in_sync" };

    /**
     * Single map key under which each list row stores its FolderItem; onListItemClick and
     * onKeyDown read rows back through it.
     */
    private static final String   FOLDER_ENTRY      = "folderEntry";

    static final int[]            folderIconIds     = {
            R.drawable.folder_basic, R.drawable.folder_inbox,
            R.drawable.folder_outbox, R.drawable.folder_trash,
            R.drawable.folder_draft, R.drawable.folder_sent };

    /**
     * The same key is repeated once per view id in syncViewIds, so SimpleAdapter hands the whole
     * FolderItem to each of the four views and viewBinder decides what each view shows.
     */
    private static final String[] folderEntryKeysSpecial = { FOLDER_ENTRY,
            FOLDER_ENTRY, FOLDER_ENTRY, FOLDER_ENTRY };

    /**
     * Three copies of the row key, matching the three basicViewIds used outside settings mode.
     */
    private static final String[] folderEntryKeys = { FOLDER_ENTRY,
            FOLDER_ENTRY, FOLDER_ENTRY };

    private static final int[]    syncViewIds       = {
                                                    R.id.folder_list_indent,
                                                    R.id.folder_list_basic,
                                                    R.id.folder_list_name,
                                                    R.id.folder_sync_checkbox };

    private static final int[]    basicViewIds      = { R.id.folder_list_indent,
                                                    R.id.folder_list_basic,
                                                    R.id.folder_list_name };

    /**
     * Account whose folders are listed; 0 when the intent has no "account_id" extra.
     */
    int                           accountId;

    /**
     * Refreshed in onResume before loadFolders. When null, the query limits settings mode to
     * special ids 0 and 1, basic mode shows only synced folders, and clicks allow toggling only
     * for iconIndex 0.
     */
    Z7FeatureGate                 syncSettings;

    /**
     * Taken from the intent and returned unchanged in the result of a basic-mode pick.
     */
    private int                   associatedMessageId, associatedMessageFolderId;


    /** Collect folders not yet saved by the user in this session, i.e
     * a mapping from folder Id to required sync state. */
    private final Map             pendingSyncChanges = new HashMap();

    /** This flag conditions the way user can interact with folder entries.
     * When settings mode is on, we reflect folder sync status and user can
     * click on a folder to change its synchronization settings. In basic
     * mode the user can choose a folder to send the messages to. */
    boolean                       settingsMode       = false;

    /**
     * Flattened rows, one single-entry map per folder in depth-first order; a list position in
     * onListItemClick indexes straight into it.
     */
    List                          folderEntries;

    /**
     * Posted 45 s after showUpdateProgress and removed by hideUpdateProgress.
     */
    private Runnable              updateTimeout      = new FolderUpdateTimeoutTask(this);

    public Handler                handler            = new FolderListHandler(this);

    /** The observer we use to detect if the list of folders changes */
    private ContentObserver       folderObserver     = new FolderChangeObserver(this,
                                                             new Handler());

    /** Binds folder entries to the list item views. */
    private final SimpleAdapter.ViewBinder viewBinder = new FolderListBinder(this);

    /**
     * Reads mode and account from the intent, then shows the refresh-button bar only when the
     * account type resolves to the "eas" provider. For EAS accounts the progress bar starts hidden
     * and the button visible. The title is the mail-folders string unless the
     * microsoft_customization integer resource is 1.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        appLockEnabled = true;

        Intent i = getIntent();
        accountId = i.getIntExtra("account_id", 0);
        // Any non-zero "settings_mode" extra turns settings mode on; a missing extra defaults to
        // 0, which is basic mode.
        if (i.getIntExtra("settings_mode", 0) != 0) {
            settingsMode = true;
        }
        // get params passed from message list
        associatedMessageId = i.getIntExtra(
                "associated_message_id", 0);
        associatedMessageFolderId = i.getIntExtra(
                "associated_message_folder_id", 0);

        // Set the layout for this activity.
        setContentView(R.layout.folder_list);

        String currentAccountType = i.getStringExtra("account_type");
        // The null check skips the provider lookup when no "account_type" extra was passed, so
        // such accounts take the non-EAS branch.
        if ( ((currentAccountType != null) && ("eas".equals(ProviderRegistry
                .findProviderByClass(currentAccountType))))) {
            // EAS account
            View bp = findViewById(R.id.buttonandprogress);
            bp.setVisibility(View.VISIBLE);
            View pb = findViewById(R.id.progressbar);
            pb.setVisibility(View.GONE);
            Button b = (Button) findViewById(R.id.button_refresh_folders);
            b.setVisibility(View.VISIBLE);
            UpdateFoldersClickListener ufcl = new UpdateFoldersClickListener(
                    this, b);
            b.setOnClickListener(ufcl);

        } else {
            // non EAS account
            View bp = findViewById(R.id.buttonandprogress);
            bp.setVisibility(View.GONE);
        }

        String foldersString = getString(R.string.prefs_mail_folders);

        String titleStr = foldersString;
        if (getResources().getInteger(R.integer.microsoft_customization) == 1) {
            titleStr = getString((R.string.mainmenu_label_email));
        }
        AppUtility.setTitleBar(this, titleStr, R.drawable.brand);
    }

    /** Helper method to show the update progress bar instead of the refresh folders button. */
    final void showUpdateProgress() {
        Z7Logger.fine("FolderList", "showing update folders progress bar");
        View progressbar = findViewById(R.id.progressbar);
        progressbar.setVisibility(View.VISIBLE);
        View button = findViewById(R.id.button_refresh_folders);
        button.setVisibility(View.GONE);
        // If hideUpdateProgress is not called within 45000 ms, updateTimeout runs on this handler.
        handler.postDelayed(updateTimeout, 45000L);
    }

    /** Helper method to hide the update progress bar and show the refresh folders button. */
    final void hideUpdateProgress() {
        Z7Logger.fine("FolderList", "hiding update folders progress bar");
        // Removes the pending timeout first so it cannot run after the progress bar is already
        // hidden.
        handler.removeCallbacks(updateTimeout);
        View progressbar = findViewById(R.id.progressbar);
        progressbar.setVisibility(View.GONE);
        View button = findViewById(R.id.button_refresh_folders);
        button.setVisibility(View.VISIBLE);
    }

    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; while paused, folder table changes are not
        // observed, and onResume reloads the list in any case.
        getContentResolver().unregisterContentObserver(folderObserver);
    }

    protected void onResume() {
        super.onResume();
        getContentResolver().registerContentObserver(Folders.foldersUri,
                false, folderObserver);
        // syncSettings must be set before loadFolders, because both the query selection and the
        // per-row filter read it.
        AccountService account = accountManager.getAccount(accountId);
        syncSettings = account.getFeatureGate();
        loadFolders();
        // An empty list shows dialog 22, whether no rows came back or every row was filtered out;
        // onCreateDialog builds the same wait dialog for any id.
        if (folderEntries.size() == 0) {
            // no folders to show
            showDialog(22);
        }
    }

    /** Retrieve folder list from DB and populate the folderEntries array. */
    final void loadFolders() {
        List rootFolders, folders;
        Map idToEntryMap;
        rootFolders = new ArrayList();
        folders = new ArrayList();
        idToEntryMap = new HashMap();
        Cursor foldersCursor = null;

        try {
            // No sort order is requested; sortFolders orders the result afterwards.
            foldersCursor = getContentResolver().query(Folders.foldersUri,
                    projectionColumns, buildAccountSelection(), null, null);

            if (foldersCursor != null && foldersCursor.moveToFirst()) {
                ResourceHelper helper = new ResourceHelper(getResources());
                while (!foldersCursor.isAfterLast()) {
                    FolderItem folderEntry = new FolderItem(this,
                            (int) foldersCursor.getLong(0), foldersCursor
                                    .getString(2), foldersCursor.getInt(1),
                            foldersCursor.getInt(3), foldersCursor
                                    .getShort(4) != 0);
                    folderEntry.tag = AppUtility.folderTypeName(folderEntry.iconIndex);

                    // Example: in basic mode with no gate, an unsynced folder is hidden because
                    // the second operand of the OR is false.
                    Boolean allowed;
                    if (settingsMode) {
                        // Without sync settings the query already limits the folders.
                        allowed = syncSettings == null || syncSettings.isAllowedForMessage(
                                folderEntry.tag).booleanValue();
                    } else {
                        /* Allow synced folders and folders that can be downloaded from */
                        allowed = folderEntry.syncChecked ||
                                (syncSettings != null && syncSettings.isAllowedForAttachment(
                                        folderEntry.tag));
                    }
                    if (allowed != null && allowed) {
                        // Folders with a special id known to ResourceHelper get a localized name;
                        // when the helper returns null, the provider's name is kept.
                        String localName = helper.getFolderName(
                                folderEntry.iconIndex);
                        if (localName != null) {
                            folderEntry.name = localName;
                        }
                        // Every accepted folder is indexed by folderId so attachChildEntries can
                        // find parents. The type field holds the parent's folderId, and -1 marks a
                        // top-level folder.
                        idToEntryMap.put(folderEntry.folderId, folderEntry);
                        if (folderEntry.type == -1)
                            rootFolders.add(folderEntry);
                        else
                            folders.add(folderEntry);
                    }
                    foldersCursor.moveToNext();
                }
            }
        } finally {
            if (foldersCursor != null) {
                foldersCursor.close();
            }
        }

        // Children are attached before sorting so that every level gets sorted, and only then is
        // the tree flattened. A folder reaches the list only through a chain of accepted parents
        // up to a root.
        attachChildEntries(folders, idToEntryMap);
        sortFolders(rootFolders);
        folderEntries = new ArrayList();
        addFolderRows(rootFolders, "");
        // Settings mode binds four views including the sync checkbox; basic mode binds three.
        String[] keys = settingsMode ? folderEntryKeysSpecial : folderEntryKeys;
        int[] ids = settingsMode ? syncViewIds : basicViewIds;
        SimpleAdapter adapter = new SimpleAdapter(this, folderEntries,
                R.layout.folder_list_item_edit, keys, ids);
        adapter.setViewBinder(viewBinder);
        setListAdapter(adapter);
    }

    /**
     * Links each non-root folder into its parent's children list through idToEntryMap. A folder
     * whose parent was filtered out or is absent from the query is logged and left unattached, so
     * it is never shown.
     */
    private void attachChildEntries(final List folders,
            final Map idToEntryMap) {
        FolderItem folderEntry;
        FolderItem parentEntry;
        int parentId;
        Iterator i;

        i = folders.iterator();
        while (i.hasNext()) {
            folderEntry = (FolderItem) i.next();
            parentId = folderEntry.type;
            parentEntry = (FolderItem) idToEntryMap.get(parentId);
            if (parentEntry != null) {
                parentEntry.children.add(folderEntry);
            } else {
                Z7Logger.severe("FolderList",
                        "Failed to obtain parent entry with id " + parentId);
            }
        }
    }

    /**
     * Builds the WHERE clause. Example: accountId 5 in settings mode with no gate gives
     * "account_id=5 AND(special_id=0 OR special_id=1)"; every other case gives just
     * "account_id=5".
     */
    private String buildAccountSelection() {
        StringBuilder sb = new StringBuilder("account_id");
        sb.append("=").append(accountId);

        /* In settings mode without sync settings only the folders
         * with special id 0 or 1 are listed */
        if (settingsMode && syncSettings == null) {
            sb.append(" AND(special_id=0 OR special_id=1)");
        }
        return sb.toString();
    }

    /**
     * Ignores id and always returns the transparent wait dialog with the "one moment" text; its
     * cancel button gets a CancelAndFinishClickListener built with this dialog.
     */
    protected Dialog onCreateDialog(int id) {
        final Dialog dlg = new Dialog(this, R.style.Z7_Theme_TransParentDialog);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_wait);

        Button cancelButton = (Button) dlg.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new CancelAndFinishClickListener(this, dlg));
        ((TextView) dlg.findViewById(R.id.message)).setText(R.string.prov_one_moment);
        return dlg;
    }


    /**
     * Notify moveTo/copyTo caller of folder choice; store sync folder choices.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position maps directly into folderEntries because the adapter was built from that
        // same list.
        Map map = (Map) folderEntries.get(position);
        FolderItem folderEntry = (FolderItem) map.get(FOLDER_ENTRY);

        if (!settingsMode) {
            // BASIC: Messages are displayed in the selected folder.
            Intent intent = new Intent();
            intent.putExtra("account_id", accountId);
            intent.putExtra("folder", folderEntry.folderId);
            intent.putExtra("folder_special_id", folderEntry.iconIndex);
            intent.putExtra("folder_name", folderEntry.name);
            intent.putExtra("associated_message_id", associatedMessageId);
            intent.putExtra("folder_is_synced", folderEntry.syncChecked);
            intent.putExtra("associated_message_folder_id",
                    associatedMessageFolderId);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // SETTINGS MODE: Change the additional information for this folder entry.
            CheckBox checkBox = (CheckBox) v
                    .findViewById(R.id.folder_sync_checkbox);

            Boolean allowed;
            // The permission check uses isAllowedForFolder, a different gate call from the
            // isAllowedForMessage filter in loadFolders; without a gate, only folders with
            // iconIndex 0 can be toggled.
            if (syncSettings != null)
                allowed = syncSettings.isAllowedForFolder(AppUtility.folderTypeName(folderEntry.iconIndex)).booleanValue();
            else
                allowed = folderEntry.iconIndex == 0;
            if (allowed == null || !allowed) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(
                                            R.string.prefs_folder_settings_cannot_be_changed)
                        .setNeutralButton(R.string.button_ok, new NoOpDialogClickListener(this));
                dialog.create().show();
                return;
            }
            // One listener object serves both the Yes and No buttons and is given the entry and
            // its checkbox.
            DialogInterface.OnClickListener dialogClickLister = new ConfirmFolderActionListener(this, folderEntry, checkBox);
            AccountService account = accountManager.getAccount(accountId);
            // When the account is roaming, the change goes through a confirmation dialog and
            // ConfirmFolderActionListener receives both answers. Otherwise the state flips at
            // once.
            if (account != null && account.isRoaming()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.settings_roaming_warning)
                        .setPositiveButton(R.string.button_yes, dialogClickLister)
                        .setNegativeButton(R.string.button_no, dialogClickLister);

                dialog.create().show();
            } else {
                toggleSyncState(folderEntry, checkBox);
                // Note: the changes are saved when this activity
                // is closed.
            }
        }
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * On Back in settings mode, collects every folder whose syncChecked differs from its checked
     * field into a folderId-to-state map. If the map is not empty, it is handed to the account
     * engine's setProperties with a FolderListCloseCallback. The key is then passed to the
     * superclass in every case.
     */
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && settingsMode) {
            // Save all folder box states
            Map account_folders_list = new HashMap();
            // Walks all rows rather than pendingSyncChanges, because addFolderRows removes pending
            // entries once it has applied them.
            for (int i = 0; i < folderEntries.size(); i++) {
                Map map = (Map) folderEntries.get(i);
                FolderItem folderEntry = (FolderItem) map
                        .get(FOLDER_ENTRY);
                if (folderEntry.syncChecked != folderEntry.checked) {
                    account_folders_list.put(folderEntry.folderId,
                            folderEntry.syncChecked);
                }
            }
            if (account_folders_list.size() > 0) {
                Z7Logger.info("FolderList",
                            "Sync mode of " + account_folders_list.size() +
                            " folders changed");
                accountManager.getEngine(accountId).setProperties(account_folders_list,
                        new FolderListCloseCallback(this));
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sorts one level in place by FolderItem's natural ordering, then recurses into each folder's
     * children so that every depth ends up ordered.
     */
    private void sortFolders(final List folders) {
        Collections.sort(folders);
        FolderItem folder;
        Iterator i = folders.iterator();
        List children;
        while (i.hasNext()) {
            folder = (FolderItem) i.next();
            children = folder.children;
            sortFolders(children);
        }
    }

    /**
     * Appends rows depth-first, so a folder's row precedes its children's rows. The indent grows
     * by four spaces per level: a root gets "", a child four spaces and a grandchild eight.
     */
    private void addFolderRows(final List folders, final String childIndent) {
        FolderItem folder;
        Map map;
        List children;
        Iterator i = folders.iterator();
        while (i.hasNext()) {
            folder = (FolderItem) i.next();
            folder.indentText = childIndent;

            /* Check if the folder is in the list of folders in which user
             * updated the sync state since they are not saved yet and
             * simply show them the updated state w/o reloading from DB. */
            if ((pendingSyncChanges.size() > 0)
                    && (pendingSyncChanges.containsKey(
                                    folder.folderId))) {
                Boolean newState = (Boolean) pendingSyncChanges
                        .get(
                                folder.folderId);
                if (folder.syncChecked != newState.booleanValue()) {
                    folder.syncChecked = newState;
                }
                // Each pending change is consumed once applied; from then on the state is held
                // only in this FolderItem's syncChecked until Back saves it.
                pendingSyncChanges.remove(Integer.valueOf(
                        folder.folderId));
            }

            // Add a list view entry for the folder.
            map = new HashMap();
            map.put(FOLDER_ENTRY, folder);
            folderEntries.add(map);

            // Recursively add view rows for child folders.
            children = folder.children;
            addFolderRows(children, childIndent + "    ");
        }
    }

    /**
     * Flips the entry's sync state and mirrors it on the checkbox only when the checkbox is
     * enabled. It also records the state in pendingSyncChanges, so a reload before Back keeps the
     * new value.
     */
    void toggleSyncState(final FolderItem folder, final CheckBox cb) {
        folder.syncChecked = !folder.syncChecked;
        if (cb.isEnabled()) {
            cb.setChecked(folder.syncChecked);
        }
        pendingSyncChanges.put(folder.folderId, folder.syncChecked);
    }

}
