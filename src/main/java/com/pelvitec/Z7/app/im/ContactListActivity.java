/*
 * Shows the contact list for one IM account, identified by the "account_id" and "name_id" intent
 * extras. onCreate queries that account's row and keeps the cursor open for the activity's
 * lifetime, watching it with a content observer and reading the account's name, user name and mode
 * from it. The options and context menus show or hide chat, delete, block and unblock from the
 * selected contact's mode column, the service name and the connection state; confirming a dialog
 * hands the contact id to the account's InstantMessagingService. onResume requeries the cursor,
 * consumes reloginState and may sign in, while onPause sets paused and deactivates the cursor. The
 * progress dialog is shared state guarded by lock, and work from callbacks reaches the UI thread
 * through posted runnables.
 */
package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ImageView;
import android.widget.Spinner;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.AlertDialogHandler;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.common.contact.AddressBookUtils;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Avatars;
import com.pelvitec.Z7.buddy.roster.InstantMessagingService;
import com.pelvitec.Z7.buddy.roster.PresenceInfo;
import com.pelvitec.Z7.buddy.roster.PresenceValue;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.ErrorCode;

import java.util.ArrayList;

public class ContactListActivity extends Z7AppBaseActivity {

	/**
	 * Returns the login state last recorded by updatePresence; it starts true and changes only
	 * when app.isLoggedIn() differs from it.
	 */
	public boolean isOnline() {
		return online;
	}

	ClientApplication            app;
	ContactListView              listView;
	private Dialog               progressDialog;
	Cursor                       cursor;
	/**
	 * Read from the "account_id" extra with default 0; every content store lookup and both
	 * provider queries use it.
	 */
	int                          accountId;
	private AlertDialogHandler      imHelper;
	/**
	 * contactName is the account's display name, used for the title and the sign-out prompt.
	 * userName keys the avatar lookup and is passed as "from" to AddContactActivity. serviceName
	 * comes from "name_id" and selects the per-service menu and naming rules.
	 */
	private String               contactName, userName, serviceName;

	/**
	 * Guards progressDialog so that showing one dialog and dismissing it cannot interleave.
	 */
	private final Object         lock                 = new Object();

	/**
	 * Column indexes into the account cursor. They are resolved once in onCreate and stay valid
	 * across requery because the projection is fixed.
	 */
	private int                  userNameColumn, nameColumn, imStatusColumn;
	/**
	 * imMode holds the account's current mode, refreshed by updatePresence; the existing comments
	 * mark 7 as offline.
	 */
	int                          imModeColumn, imMode, statusColumn;
	/**
	 * Sender of the latest subscription request; dialog 26 reads it when the dialog is created.
	 */
	private String               pendingFrom;

	private ContactListEventHandler          clientAppListener;
	private ContactListContentObserver       contentObserver;

	/**
	 * onResume reads this once per resume and then resets it to RELOGIN_NOT_STARTED, so each value
	 * affects only the next resume.
	 */
	ReloginState                 reloginState         = ReloginState.RELOGIN_NOT_STARTED;
	private boolean              online               = true;

	/**
	 * Volatile so that a write in onPause is seen by any thread that later calls updatePresence.
	 */
	private volatile boolean     paused               = false;

	/**
	 * Set once in onCreate from serviceName, ignoring case; they hide block, unblock, delete and
	 * invite entries in both menus.
	 */
	private boolean				 isYahoo 			  = false, isFacebook = false;


	/** The projection used to query the service account */
    private static final String[] contactProjection = { "_id",
                                                    "account_id",
                                                    "name",
                                                    "im_mode",
                                                    "im_status",
                                                    "user_name",
                                                    "status" };

	/**
	 * queryAvatar uses this projection, and loadAvatar reads only its "data" column.
	 */
	private static final String[] avatarProjection = { "account_id",
		                                               "contact",
		                                               "data" };

	/* ---------------------------------------------------------------------
	 * Methods
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Z7Logger.finest("ContactListActivity", "onCreateOptionsMenu " + menu);
		MenuInflater inflater = getMenuInflater();
		// Both menus are inflated into one menu; onPrepareOptionsMenu then decides which items are
		// visible each time it opens.
		inflater.inflate(R.menu.im_contact_options_menu, menu);
		inflater.inflate(R.menu.im_contact_selected_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onSearchRequested() {
		// Starts a search over this activity's data with no initial query and no app data, and
		// always reports the request as handled.
		startSearch(null, false, null, false /* no app search data */);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean connected = app.isConnected();
		boolean contactViewActive = false;
		// Contact actions apply only when a row is selected and that row is drawn as a
		// ContactView; any other selected view counts as no contact.
		if (listView.contactsList.getSelectedId() != -1L && 
				listView.contactsList.getSelectedView() instanceof ContactView) {
			contactViewActive = true;
		}

		MenuItem startChat = menu.findItem(R.id.menu_add_chat);
		MenuItem deleteContact = menu.findItem(R.id.menu_delete_contact);
		MenuItem blockContact = menu.findItem(R.id.menu_block_contact);
		MenuItem unblockContact = menu.findItem(R.id.menu_unblock_contact); 
		MenuItem inviteContact = menu.findItem(R.id.menu_invite_contact);

		startChat.setVisible(contactViewActive);
		deleteContact.setVisible(contactViewActive);
		if (contactViewActive) {
			// Column 4 of the selected list cursor holds the contact's mode. A pending contact
			// hides every contact action, even chat and delete.
			int contactMode = ((Cursor) listView.contactsList.getSelectedItem()).getInt(4);
			// 3 = pending, 2 = blocked
			boolean contactPending = contactMode == 3;
			if (!contactPending) {
				boolean contactBlocked = contactMode == 2;
				blockContact.setVisible(!contactBlocked);
				unblockContact.setVisible(contactBlocked);
			} else {
				startChat.setVisible(false);
				deleteContact.setVisible(false);
				blockContact.setVisible(false);
				unblockContact.setVisible(false);
			}
		} else {
			blockContact.setVisible(false);
			unblockContact.setVisible(false);
		}
		// Service overrides run after the mode rules, so they win. For example, a blocked Yahoo
		// contact first gets unblock made visible, and this branch then hides it again.
		if(isYahoo) {
			blockContact.setVisible(false);
			unblockContact.setVisible(false);
		} else if(isFacebook) {
			deleteContact.setVisible(false);
			blockContact.setVisible(false);
			unblockContact.setVisible(false);
			inviteContact.setVisible(false);
		}	

		// 7 = offline
		MenuItem signOut = menu.findItem(R.id.im_menu_sign_out);
		// Sign out needs both a mode other than offline (7) and a live connection.
		signOut.setEnabled(imMode != 7 && connected);	 

		// Invite stays in the menu but is disabled when the app is not connected or the service is
		// "mylife".
		if((!connected || serviceName.equals("mylife"))) 
			menu.findItem(R.id.menu_invite_contact).setEnabled(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Cursor cursor = null;
		// The cursor is the list row selected when the dialog is first created; the delete and
		// block dialogs read its contact id and name at that moment.
		if (listView != null) cursor = ((Cursor)listView.contactsList.getSelectedItem());
		Dialog dialog = null;

		switch (id) {
		case R.id.menu_delete_contact:
			dialog = createDeleteDialog(cursor);
			break;
		case R.id.menu_block_contact:
			dialog = createBlockDialog(cursor);
			break;   			
		case R.id.statusIcon:
			dialog = listView.createPresenceDialog();
			break;
		case R.id.status_button:
			dialog = listView.createCustomPresenceDialog();
			break;
		case 26: // subscription request
			dialog = createSubscriptionDialog(pendingFrom);
			break;
		case 27: // presence subscription request
			// Unlike id 26, this request names the sender using the list view's current status
			// text.
			dialog = createSubscriptionDialog(listView.getStatusText());
			break;
		case 15: // subscription expired
			dialog = SubscriptionStatus.createExpiredDialog(this, false);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}      

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {		
		switch (id) {
		case R.id.status_button:
			// Runs before every show of a managed dialog. It refreshes the custom presence dialog
			// from the current presence, because onCreateDialog builds each dialog only once.
			if (listView.getPresence() != null) {
				int mode = listView.getPresence().getMode();
				String statusText = (listView.getPresence().getStatusText() != null ) ? listView.getPresence().getStatusText() : "";  

				EditText editText = (EditText)dialog.findViewById(R.id.presence_text);
				// Status text is prefilled and selected, with the keyboard raised, only when
				// PresenceHelper counts the mode as available.
				if (PresenceHelper.isPresenceAvailable(mode)) {
					editText.setText(statusText);
					editText.selectAll();
					AppUtility.showKeyboardDelayed(editText,this);
				}

				Spinner spinner = (Spinner)dialog.findViewById(R.id.spinner);
				ArrayList<PresenceItem> items = PresenceHelper.buildAccountItems(this, serviceName);  
				// Selects the spinner entry whose item id equals the mode. If none matches, the
				// selection is left alone; if several match, the last one wins.
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).getItemId() == mode) {
						spinner.setSelection(i); 
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Display Dialog for Accept/Decline subscription
	 * 
	 * @param from
	 *          contact ID that subscribed with you
	 */
	public Dialog createSubscriptionDialog(final String from) {
		// Both button listeners get the raw sender id and the shared RemoveDialogCallback; only
		// the message text uses the resolved display name.
		final RemoveDialogCallback callback = new RemoveDialogCallback(this);
		final InstantMessagingService im = accountManager.getContentStore(accountId);
		String fromText = from;

		// For "mylife", the sender id is turned into an address book display name just for the
		// prompt text.
		if(this.serviceName.equalsIgnoreCase("mylife")){
			fromText = AddressBookUtils.resolveDisplayName(from, getApplicationContext());    
		}
		return new AlertDialog.Builder(this)
		.setTitle(getString(R.string.subscriptions))
		.setMessage(getString(R.string.subscription_prompt, fromText))
		.setPositiveButton(getString(R.string.approve_subscription), 
				new AcceptInvitationListener(this, from, im, callback))
				.setNegativeButton(getString(R.string.decline_subscription), 
						new DeclineInvitationListener(this, from, im, callback))
						.create(); 
	}

	/**
	 * Confirms sign-out for this account: Yes goes to DismissAndRefreshListener, and No goes to
	 * CancelDialogListener.
	 */
	private AlertDialog createSignOutDialog() {
		return new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.im_menu_sign_out)
		.setMessage(getResources().getString(R.string.im_signout_confirm,
				contactName))
				.setPositiveButton(R.string.button_yes, new DismissAndRefreshListener(this))
				.setNegativeButton(R.string.button_no, new CancelDialogListener(this))
				.create();          
	}

	private AlertDialog createBlockDialog(Cursor cursor) {
		// In the list cursor, column 2 is the contact id and column 3 the display name, as the log
		// line below shows.
		String contactId = cursor.getString(2);
		String contactName = cursor.getString(3);

		Z7Logger.finest("ContactListActivity", "Showing block contact dialog for user " + contactName + " (" + contactId + ")");

		InstantMessagingService im = accountManager.getContentStore(accountId);

		// Nothing is sent until Yes is pressed; BlockContactListener holds the service and the id.
		// The No button has no listener and only closes the dialog.
		return new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.im_block_contact)
		.setMessage(getResources().getString(R.string.im_block_contact_confirm, contactName))
		.setPositiveButton(R.string.button_yes,
				new BlockContactListener(this, im, contactId))
				.setNegativeButton(R.string.button_no, null)
				.create();          
	}

	/**
	 * Same shape as createBlockDialog, but Yes hands the id to UnblockContactListener.
	 */
	private AlertDialog createUnblockDialog(Cursor cursor) {
		String contactId = cursor.getString(2);
		String contactName = cursor.getString(3);

		Z7Logger.finest("ContactListActivity", "Showing unblock contact dialog for user " + contactName + " (" + contactId + ")");

		InstantMessagingService im = accountManager.getContentStore(accountId);

		return new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.im_unblock_contact)
		.setMessage(getResources().getString(R.string.im_unblock_contact_confirm, contactName))
		.setPositiveButton(R.string.button_yes,
				new UnblockContactListener(this, im, contactId))
				.setNegativeButton(R.string.button_no, null)
				.create();          
	}

	/**
	 * Same shape as createBlockDialog; Yes hands the id and service to DeleteContactListener.
	 */
	private AlertDialog createDeleteDialog(Cursor cursor) {
		String contactId = cursor.getString(2);
		String contactName = cursor.getString(3);

		Z7Logger.finest("ContactListActivity", "Showing delete contact dialog for user " + contactName + " (" + contactId + ")");

		InstantMessagingService im = accountManager.getContentStore(accountId);

		return new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.im_delete_contact)
		.setMessage(getResources().getString(R.string.im_delete_contact_confirm, contactName))
		.setPositiveButton(R.string.button_yes,
				new DeleteContactListener(this, contactId, im))
				.setNegativeButton(R.string.button_no, null)
				.create();          
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Cursor cursor = null;
		String contactId = null;

		// A cursor and id are taken only when the selected view is a ContactView; otherwise both
		// stay null.
		if (listView.contactsList.getSelectedView() instanceof ContactView) {
			cursor = ((Cursor) listView.contactsList.getSelectedItem());
			contactId = (cursor == null) ? null : cursor.getString(2);
		}

		switch (item.getItemId()) { 
		case R.id.menu_block_contact:
			createBlockDialog(cursor).show();
			break;      
		case R.id.menu_unblock_contact:
			// From the options menu, unblock is sent at once with no confirmation and a null
			// callback. The context menu goes through createUnblockDialog instead.
			if (contactId != null) {
				Z7Logger.fine("ContactListActivity", "Unblock " + cursor);
				InstantMessagingService im = accountManager.getContentStore(accountId);
				im.buddy(contactId).unblock(null);
			}
			break;
			// Open a chat by clicking the selected item
		case R.id.menu_add_chat:
			if (listView.contactsList.getSelectedItemPosition() != -1) {
				// performItemClick plays a click sound when a listener is set, so effects are
				// turned off around this synthetic click and turned back on afterwards.
				listView.contactsList.setSoundEffectsEnabled(false);
				listView.contactsList.performItemClick(null,
						listView.contactsList.getSelectedItemPosition(),
						listView.contactsList.getSelectedItemId());
				listView.contactsList.setSoundEffectsEnabled(true);
			}
			break;
			// Delete contact if that is what was meant.
		case R.id.menu_delete_contact:
			createDeleteDialog(cursor).show();
			break;
			// Sign out
		case R.id.im_menu_sign_out:
			createSignOutDialog().show();
			break;
		case R.id.menu_invite_contact:
			// AddContactActivity gets the account id and this account's user name as "from".
			Intent i = new Intent(ContactListActivity.this, AddContactActivity.class);
			i.putExtra("accountId", accountId);
			i.putExtra("from", userName);
			startActivity(i);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflated before the extras are read so that setAccountInfo can receive the account id
		// and service name.
		listView = (ContactListView) getLayoutInflater().inflate(R.layout.im_contact_list_view, null);
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		Bundle extras = getIntent().getExtras();
		accountId = extras.getInt("account_id", 0);
		serviceName = extras.getString("name_id");
		listView.setAccountInfo(accountId, serviceName);
		isYahoo = "yahoo".equalsIgnoreCase(serviceName);
		isFacebook = "facebook".equalsIgnoreCase(serviceName);

		// Check if set parameter is set (subscription request to account)
		if (extras.containsKey("from")) {
			pendingFrom = extras.getString("from");
			if (pendingFrom != null) {
				// Queued before setContentView; dialog 26 reads pendingFrom when it is created.
				showDialog(26);
				// Remove the from key to prevent it from being used more than once
				getIntent().removeExtra("from");
				getIntent().setFlags(0);
			}
		}

		setContentView(listView);
		registerForContextMenu(listView);

		app = (ClientApplication) getApplication();
		imHelper = new AlertDialogHandler(this);
		clientAppListener = new ContactListEventHandler(this, imHelper);
		app.registerListener(clientAppListener);

		// Fetches this account's row from the accounts provider, restricted by
		// ImFront.ACCOUNT_FILTER and the account id.
		cursor = getContentResolver().query(
				Accounts.accountsUri, contactProjection,
				ImFront.ACCOUNT_FILTER + " AND account_id=" + accountId,
				null, null);      

		// If the account row is missing, finishing here skips onResume. onDestroy then copes with
		// the null cursor or the null observer left by this early return.
		if (cursor == null || !cursor.moveToFirst()) {
			Z7Logger.severe("ContactListActivity", "Invalid cursor");
			finish();
			return;
		}

		// Hold on to indices:
		nameColumn = cursor.getColumnIndexOrThrow("name");
		imModeColumn = cursor.getColumnIndexOrThrow("im_mode");
		imStatusColumn = cursor.getColumnIndexOrThrow("im_status");
		userNameColumn = cursor.getColumnIndexOrThrow("user_name");
		statusColumn = cursor.getColumnIndexOrThrow("status");

		// Register a listener for our cursor
		contentObserver = new ContactListContentObserver(this, imHelper);
		// The observer stays registered on this cursor until onDestroy removes it.
		cursor.registerContentObserver(contentObserver);

		// Read before loadAvatar, which looks the avatar up by userName.
		userName = cursor.getString(userNameColumn);
		contactName = cursor.getString(nameColumn);
		imMode = cursor.getInt(imModeColumn);
		loadAvatar();

		// Routes context menu creation for the contacts list to onCreateContextMenu below.
		listView.getContactsList().setOnCreateContextMenuListener(this);

		// Get the presence status
		updatePresence(cursor);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		int position;
		Cursor cursor;

		// Only accept context menus for expandable list items
		boolean contactViewContextMenu = false;
		// Only ContactView rows in the expandable list get a menu; other targets return early,
		// leaving the menu empty.
		if (menuInfo instanceof ExpandableListContextMenuInfo &&
				((ExpandableListContextMenuInfo) menuInfo).targetView instanceof ContactView) {
			contactViewContextMenu = true;
		}
		if (!contactViewContextMenu) {
			return;
		}

		ExpandableListContextMenuInfo expandableListMenuInfo = (ExpandableListContextMenuInfo) menuInfo;
		// Turns the packed group and child position into the adapter's flat index; -1 means no
		// row, so no menu is built.
		position = findFlatPosition(expandableListMenuInfo);
		if (position == -1) {
			return;
		}

		cursor = (Cursor) listView.contactsList.getAdapter().getItem(position);
		// As in the options menu, column 4 is the contact mode, with 3 meaning pending and 2
		// meaning blocked.
		int contactMode = cursor.getInt(4);
		boolean contactPending = contactMode == 3;

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.im_contact_context_menu, menu);

		// Init context menu (pending, blocked)
		MenuItem blockContact = menu.findItem(R.id.menu_block_contact);
		MenuItem unblockContact = menu.findItem(R.id.menu_unblock_contact);
		MenuItem deleteContact = menu.findItem(R.id.menu_delete_contact);

                final boolean isBlocked = (contactMode == 2);
                
		// Facebook hides all three actions. For a Yahoo contact that is not pending, block is
		// hidden, unblock follows the blocked state, and delete is hidden when blocked. A pending
		// Yahoo contact loses all three, while a pending contact on any other service keeps the
		// menu's defaults.
		if (isFacebook) {
			deleteContact.setVisible(false);
			blockContact.setVisible(false);
			unblockContact.setVisible(false);
		} else if (!contactPending) {
			blockContact.setVisible(!isBlocked && !isYahoo);
			unblockContact.setVisible(isBlocked);
			if(isBlocked && isYahoo) deleteContact.setVisible(false);
		} else {
			if (isYahoo){
				blockContact.setVisible(false);
				deleteContact.setVisible(false);
				unblockContact.setVisible(false);
			}	
		}
		// Without a connection, chat and the three actions are hidden whatever the rules above
		// chose; view profile is left alone.
		if(!app.isConnected()){
			MenuItem startChat = menu.findItem(R.id.menu_add_chat);
			startChat.setVisible(false);
			deleteContact.setVisible(false);
			blockContact.setVisible(false);
			unblockContact.setVisible(false);
		}
	}

	/**
	 * Returns -1 when menuInfo is null, when the packed position is of type NULL, or when the
	 * conversion throws, which is logged rather than passed on.
	 */
	private int findFlatPosition(ExpandableListContextMenuInfo menuInfo) {
		int position = -1;
		if (menuInfo != null) {
			long packedPosition = menuInfo.packedPosition;
			try {
				if (ExpandableListView.getPackedPositionType(packedPosition) != ExpandableListView.PACKED_POSITION_TYPE_NULL) {
					position = listView.contactsList.getFlatListPosition(packedPosition);
				}
			} catch (Exception e) {
				Z7Logger.warning("ContactListActivity", "Failed to get flat position of packedPosition " + packedPosition, e);
			}
		}
		return position;
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int position = findFlatPosition((ExpandableListContextMenuInfo) item.getMenuInfo());
		if (position == -1) {
			// A selection with no resolvable row is consumed without doing anything.
			return true;
		}

		Cursor cursor = (Cursor) listView.contactsList.getAdapter().getItem(position);
		// Column 0 is the row id; it is passed both to the profile dialog and as the item id of
		// the synthetic click.
		final int contactId = cursor.getInt(0);
		final String contactName = cursor.getString(2);
		Z7Logger.finest("ContactListActivity", "Selected user ID: " + contactId);

		switch (item.getItemId()) {
		case R.id.menu_view_profile:
			Dialog d = PresenceHelper.createPresenceDialog(this, contactId);
			d.setOnDismissListener(new ProfileDialogDismissListener(this));
			d.show();
			break;
		case R.id.menu_add_chat:
			listView.contactsList.setSoundEffectsEnabled(false);
			listView.contactsList.performItemClick(null, position, contactId);
			listView.contactsList.setSoundEffectsEnabled(true);
			break;
		case R.id.menu_delete_contact:
			createDeleteDialog(cursor).show();
			break;
		case R.id.menu_unblock_contact:
			createUnblockDialog(cursor).show();
			break;
		case R.id.menu_block_contact:
			createBlockDialog(cursor).show();
			break; 
		}
		return super.onContextItemSelected(item);
	}


	/**
	 * Populate contact view
	 * 
	 * @param cursor
	 */
	void updatePresence(Cursor cursor) {
		// check the cursor
		if (paused || cursor.isClosed() || cursor.isBeforeFirst() ||
				cursor.isAfterLast()) {
			// Skips the update while paused, or when the cursor is closed or not on a row, such as
			// after onPause deactivates it.
			return;
		}

		imMode = cursor.getInt(imModeColumn);

		boolean loggedIn = app.isLoggedIn();
		// The adapter is refreshed only when the login state flips, so rows redraw once per
		// transition rather than on every update.
		if (loggedIn != online) {
			online = loggedIn;
			if (listView != null && listView.adapter != null)
				listView.adapter.notifyDataSetChanged();
		}

		contactName = cursor.getString(nameColumn);
		if (this.serviceName.equalsIgnoreCase("mylife")) {
			// The "mylife" service always shows this fixed title instead of the account name.
			contactName = "Ping\u00AE";
		}

		// An empty name leaves the previous title in place.
		if (!TextUtils.isEmpty(contactName)) {
			listView.title.setText(contactName);
		}

		// In offline mode (7) the stored status phrase is dropped and an empty one is shown.
		String statusPhrase = imMode == 7 ? "" : cursor.getString(imStatusColumn);
		PresenceValue presence = new PresenceValue(imMode, statusPhrase, false);
		listView.setPresence(presence, app.isLoggedIn());
	}

	/**
	 * post cursor from worker thread
	 */
	private void postUpdate(Cursor cursor) {
		// Posting to the view's queue makes ContactCursorRunnable run on the UI thread, whatever
		// thread called this.
		listView.post(new ContactCursorRunnable(this, cursor));
	}

	@Override
	protected void onResume() {
		super.onResume();

		paused = false;

		// Sign in?
		boolean signin = false;
		// Requery reactivates the cursor that onPause deactivated; if that fails or no row is
		// left, the activity finishes.
		if (!cursor.requery() || !cursor.moveToFirst()) {
			Z7Logger.severe("ContactListActivity", "Invalid cursor, finishing activity");
			finish();
		} else {
			// Auto sign-in is allowed only from RELOGIN_NOT_STARTED. RELOGIN_FAILED posts a parent
			// tab refresh instead, and any other state does neither.
			switch (reloginState) {
			case RELOGIN_NOT_STARTED:
				signin = true;
				break;
			case RELOGIN_FAILED:
				listView.post(new ParentTabRefreshTask(this));
				break;
			case RELOGIN_IN_PROGRESS:
			case RELOGIN_SUCCESSFUL:
			default:
				signin = false;
			}
			reloginState = ReloginState.RELOGIN_NOT_STARTED;

			updatePresence(cursor);
			// If there is no content store, offline presence is posted at once; otherwise the
			// service is asked for its presence.
			requestStatusUpdate(accountManager.getContentStore(accountId));
			// Signs in only when the account is offline (7) and the relogin state allowed it. For
			// example, after RELOGIN_FAILED an offline account stays offline.
			if (imMode == 7) {
				if (signin) {
					signIn(false);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Set the global flag
		paused = true;

		listView.hideSearchKeyboard();

		// Deactivated rather than closed, so onResume can requery the same cursor.
		cursor.deactivate();

		// Dismissed here so the progress dialog does not outlive the visible window.
		dismissProgressDialog();
	}

	@Override
	protected void onDestroy() {
		// Unregistered first so that no further app events reach this finishing activity.
		app.unregisterListener(clientAppListener);
		if (cursor != null) {
			if (contentObserver != null) {
				// The observer is removed before close, and the cursor is then nulled so it cannot
				// be used again.
				cursor.unregisterContentObserver(contentObserver);
			}
			cursor.close();
			cursor = null;
		}

		listView.disconnect();
		super.onDestroy();
	}

	private void showProgressDialog(int msgId) {
		// Any dialog already showing is dismissed before it is replaced, so at most one progress
		// dialog exists.
		synchronized (lock) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = PresenceHelper.createProgressDialogForResource(this, msgId);
			progressDialog.show();
		}
	}

	final void dismissProgressDialog() {
		synchronized (lock) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	private void requestStatusUpdate(InstantMessagingService im) {
		if (im == null) {
			// With no service, the header is set to offline (mode 7) with no status text.
			postStatus(new PresenceValue(7, null,
					false), im);
		} else {
			// The answer arrives asynchronously through ServiceCallbackAdapter.
			im.getPresence(new ServiceCallbackAdapter(this, im));
		}
	}

	void postStatus(PresenceInfo status, InstantMessagingService im) {
		// runOnUiThread runs the task at once when already on the UI thread; otherwise it queues
		// the task.
		runOnUiThread(new PresenceUpdateTask(this, status, im));
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	protected void onNewIntent(Intent i){      
		// Check if set parameter is set
		handleIntent(i); 
	} 

	void handleIntent(Intent intent) {
		// Same subscription handling as in onCreate, applied to an intent delivered to the running
		// activity.
		if (intent.hasExtra("from")) {
			pendingFrom = intent.getStringExtra("from");
			if (pendingFrom != null) {
				showDialog(26);
				// Remove the from key to prevent it from being used more than once
				intent.removeExtra("from");
				intent.setFlags(0);
			}
		} 
	}

	/**
	 * Load avatar image from database.
	 */
	private void loadAvatar() {
		// The avatar cursor is always closed in finally, whether or not the avatar was found or
		// decoded.
		Cursor cursor = null;

		try {
			cursor = queryAvatar();
			if (cursor != null && cursor.moveToFirst()) {
				int dataIndex = cursor.getColumnIndexOrThrow("data");
				byte[] data = cursor.getBlob(dataIndex);
				// A null or empty blob leaves the avatar view unchanged.
				if (data != null && data.length > 0) {
					Z7Logger.finest("ContactListActivity", "Got avatar from database for " + userName);

					setAvatar(listView.avatar, data);
				}
				else {
					Z7Logger.finest("ContactListActivity", "Ignoring zero-length avatar data");
				}
			}
			else {
				Z7Logger.info("ContactListActivity", "Could not retrieve avatar for " + userName + " from database");
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * @return cursor over avatars for this account
	 */
	private Cursor queryAvatar() {
		// The contact name and account id are bound as selection arguments, with the id passed as
		// a string.
		String filter = "contact=? AND account_id=?";
		String[] args = new String[] { userName, Integer.toString(accountId) };
		return getContentResolver().query( Avatars.avatarsUri, avatarProjection, filter, args, null);
	}

	private void setAvatar(ImageView view, byte[] imageData) {
		// decodeByteArray returns null for data it cannot decode, which is only logged here.
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		if (bitmap != null) {
			postAvatar(view, bitmap);
		} else {
			Z7Logger.warning("ContactListActivity", "Failed to decode avatar data");
		}
	}

	private void postAvatar(ImageView view, Bitmap bitmap) {
		// The bitmap is applied on the UI thread through AvatarImageTask.
		runOnUiThread(new AvatarImageTask(this, view, bitmap));
	}

	/**
	 * Sign the user in 
	 * 
	 * @param withPresence
	 */
	private void signIn(boolean withPresence) {
		// show dialog if needed.
		if (imMode != 1) {
			// No progress dialog is shown when imMode is already 1.
			showProgressDialog(R.string.im_chats_signing_in);
		}
		// Reuses the status phrase stored on the account row as the sign-in status.
		String signInStatusPhrase = cursor.getString(imStatusColumn);
		InstantMessagingService im = accountManager.getContentStore(accountId);

		// Requests mode 1 with that phrase; onResume passes withPresence as false. The null
		// callback means no result is handled here.
		PresenceValue presence = new PresenceValue(1, signInStatusPhrase, withPresence);
		im.setPresence(presence, null);
	}

	final void signOut() {
		// Signing out always shows progress and passes the stored status phrase to the service.
		showProgressDialog(R.string.im_chats_signing_out);
		String statusPhrase = cursor.getString(imStatusColumn);
		InstantMessagingService im = accountManager.getContentStore(accountId);
		im.signOut(statusPhrase);
	}

	final void checkSubscription() {
		// A local expiry shows managed dialog 15; otherwise SubscriptionStatus.showExpired is
		// called with the hash of SUBSCRIPTION_EXPIRED.
		boolean subscriptionState = SubscriptionStatus.isExpiredLocally(this);
		Z7Logger.fine("ContactListActivity", "Subscription expired. Local="+subscriptionState);
		dismissProgressDialog(); //removes any processing dialogs so they aren't orphaned or open.
		if (subscriptionState) {
			showDialog(15);
		} 
		else {
			SubscriptionStatus.showExpired(ErrorCode.SUBSCRIPTION_EXPIRED.hashCode(), this, false);
		}
	}

}
