/*
 * Shows the email home screen: a list of email accounts from the accounts provider with
 * per-account connection status and sync progress, a notification strip for the overall connection
 * state, and a dialog to pause or resume accounts. onCreate queries the accounts cursor, hooks a
 * content observer, builds the adapter and sets up the views. onResume requeries, adds the account
 * status listener and sends the user to provisioning when no accounts remain; onPause removes that
 * listener. The shared paused flag decides whether onUpgradeTypeChanged redirects at once or
 * leaves that to onResume.
 */
package com.pelvitec.Z7.app.email;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.HandlerCallback;
import com.pelvitec.account.proxy.IndexCallback;
import com.pelvitec.Z7.app.AbstractHomeActivity;
import com.pelvitec.Z7.app.AccountsAdapter;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.ConnectionStatus;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.im.AccountItem;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.app.widget.AbstractFrontActivity;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Date;

public class EmailHomeActivity extends AbstractHomeActivity {
	private static final String TAG = "EmailHomeActivity";

	private EmailHomeActivity.AccountsEmailHomeAdapter accountsAdapter;

	private Menu optionsMenu;

	/**
	 * While true, registerAccountObserver skips initViews; onCreate sets it to false only after
	 * its own call to registerAccountObserver.
	 */
	boolean loaded = true;
	/**
	 * Starts true, so an upgrade event that arrives before the first onResume leaves the
	 * provisioning check to onResume.
	 */
	boolean paused = true;
	
	/**
	 * Added to the account manager in onResume and removed in onPause, so it only receives status
	 * changes while the screen is in the foreground.
	 */
	private IndexCallback	accountStatusObserver = new AccountStatusObserver(this);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The selection keeps scopes 0, 1, 2, 3 and 8 and drops status 5. The two name_id
		// comparisons are passed as the sort order argument, not the selection, so they order rows
		// rather than filter them.
		cursor = managedQuery(
				Accounts.accountsUri,
				null,
				"(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5",
				null,
				"name_id != 'msn', name_id != 'hotmail' ");

		EmailHomeContentObserver contentObserver = new EmailHomeContentObserver(this, handler);
		cursor.registerContentObserver(contentObserver);
		
		bindCursor(cursor);
		// The adapter constructor resolves its columns with getColumnIndexOrThrow, so the query
		// must return name, name_id, provision_name, status and status2 or construction throws.
		accountsAdapter = new AccountsEmailHomeAdapter(this, this, cursor);

		registerAccountObserver();

		homescreenHeader.setVisibility(View.GONE);
		loaded = false;
		appLockEnabled = true;
	}

	private void registerAccountObserver() {
		if (!loaded) {
			initViews();
		}

		ViewGroup accountsFrame = (ViewGroup) findViewById(R.id.buttons_frame);

		if (hasAccounts()) {
			View row = inflater.inflate(R.layout.account_list_item, null);
			bindAllEmailsRow(row);
		}

		accountsFrame.setVisibility(View.VISIBLE);

		Button btn = (Button) findViewById(R.id.addAccount);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new EmailHomeProvisioningClickListener(this));

		// The adapter is attached only after the cursor and adapter exist, which onCreate
		// guarantees by calling this method last.
		providerList.setAdapter(accountsAdapter);

		updateUpgradeState();
	}

	@Override
	public void onUpgradeTypeChanged(int currState) {
		// Requeries first so the tabs and the account check below work from current rows.
		cursor.requery();
		
		// Any upgrade state other than 2 hides the IM tabs.
		boolean hideImTabs = currState != 2;
		((EmailFront)getParent()).reloadTabs(hideImTabs);
		
		if (!paused) {
			// while the activity is in the background, onResume() handles the event
			showMsisdnValidation();
		}		
	}
	
	/**
	 * With no accounts, starts Provisioning with filter 1 and a flag to open the inbox afterwards,
	 * in a new task with CLEAR_TOP, then finishes this activity so it leaves the back stack.
	 */
	private void showMsisdnValidation () {
		if (! hasAccounts()) {
			Intent provisionActivity = new Intent(this, Provisioning.class);
			provisionActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			provisionActivity.putExtra("filter", 1);
			provisionActivity.putExtra("prov_go_to_inbox", true);
			startActivity(provisionActivity);
			finish();
		}
	}

	/**
	 * Turns a standard account row into the "all emails" entry: no status icon, the all-emails
	 * icon and label, and no account type. Each view is null-checked, but the type view is looked
	 * up only when the name view exists.
	 */
	private void bindAllEmailsRow(View view) {
		ImageView status_icon = (ImageView) view.findViewById(R.id.status_icon);
		if (status_icon != null) {
			status_icon.setVisibility(View.GONE);
		}

		ImageView icon = (ImageView) view.findViewById(R.id.account_icon);
		if (icon != null) {
			icon.setImageResource(R.drawable.email_list_icon_all_emails);
		}

		String name = getString(R.string.all_emails);
		TextView textView = (TextView) view.findViewById(R.id.account_name);
		if (textView != null) {
			textView.setText(name);
			((TextView) view.findViewById(R.id.account_type)).setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// Clicks do nothing without accounts. An account whose status column is 4 opens the
		// relogin flow for its id; any other row selects position + 2 in the parent, so list row 0
		// selects index 2.
		if (hasAccounts()) {
			AbstractFrontActivity parentActivity = (AbstractFrontActivity) getParent();
			cursor.moveToPosition(position);

			if (cursor.getInt(statusIndex) == 4) {
				parentActivity.showRelogin(cursor.getInt(accountIdIndex));
			} else {
				parentActivity.selectPosition(position + 2);
			}
		}
	}

	@Override
	public void openAccountSettings(String name, int accountId) {
		launchAccountSettings(this, clientApp, name, accountId);
	}

	/**
	 * Static and takes the activity explicitly, so no instance of this class is needed. Counts are
	 * loaded asynchronously through the account's engine, and the callback is wrapped in a
	 * HandlerCallback on the application's main looper.
	 */
	public static void launchAccountSettings(final Activity activity,
	                                         ClientApplication clientApp,
											 final String name,
											 final int accountId) {
		Z7Logger.fine(TAG, "launchAccountSettings, accountId=" + accountId);

		clientApp.createImSession(activity).getEngine(accountId).loadCounts(new HandlerCallback(clientApp.getMainLooper(),
				new AccountSettingsCallback(clientApp, accountId, name, activity)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Z7Logger.finest(TAG, "onCreateOptionsMenu " + menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.email_account_options, menu);

		// Add any custom options at the end of the menu.
		Intent intent = new Intent(null, getIntent().getData());
		// Asks the package manager for activities that accept the current intent data in the
		// alternative category and appends them as extra menu items.
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
				new ComponentName(this, EmailHomeActivity.class), null, intent, 0,
				null);


		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onStateRestored(Bundle inState) {
		// The restored "result" value is treated as an account id and handed to the accept
		// listener of the self-signed certificate prompt.
		int accoundId = inState.getInt("result");
		new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
		    .setMessage(R.string.sign_in_allow_self_signed_cert)
		    .setNegativeButton(R.string.button_no, new EmailHomeEmptyDialogListener(this))
		    .setPositiveButton(R.string.button_accept,
		    		new EmailHomeDialogClickListener(this, accoundId)).create().show();
	}

	// ////////////////////////////////////////////////////////////////////////
	// Option menu management
	// //////////////////////////////////////////////////////////////////////

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.account_menu_pause:
		case R.id.account_menu_resume: {
			// The menu item id doubles as the dialog id, which is how onCreateDialog matches it to
			// the pause and resume dialog.
			int id = item.getItemId();
			showDialog(id);
			handled = true;
		}
		break;
		default: {
			// Items this screen does not own go to the superclass.
			handled = super.onOptionsItemSelected(item);
		}
		break;
		}
		return handled;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		// Cleared on close and set again in onPrepareOptionsMenu, so the field only holds a menu
		// while one is shown.
		optionsMenu = null;
	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Z7Logger.finest(TAG, "onPrepareOptionsMenu " + menu);
		optionsMenu = menu;

		// Without accounts the settings item is hidden, while pause and resume stay visible but
		// disabled.
		boolean enabled = hasAccounts();
		optionsMenu.findItem(R.id.account_menu_settings).setVisible(enabled);

		optionsMenu.findItem(R.id.account_menu_pause).setEnabled(enabled);

		optionsMenu.findItem(R.id.account_menu_resume).setEnabled(enabled);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * request register of notification listener
	 */
	private void registerStatusListener() {
    	// A new StatusRefreshListener object is created on every call; this runs from both
    	// onContentReady and onResume.
    	accountManager.register(new StatusRefreshListener(this));
	}

	final void refreshNotificationFrame() {
		long date = 0;		
		// Account id 0 asks for the overall connection state. Only when disconnected is the stored
		// last_disconnect time read, defaulting to now.
		ConnectionStatus connectionStatus = AppUtility.getConnectionState(this, accountManager, 0);
		if (connectionStatus == ConnectionStatus.NO_CONNECTION) {
			SharedPreferences prefs = PreferencesProvider.forGlobal(this);
			date = prefs.getLong("last_disconnect", System.currentTimeMillis());	
		}
		
		Bundle args = null;
		// A stored value of 0 leaves args null, and updateNotificationFrame then shows the current
		// time instead.
		if (date!=0) {
			args = new Bundle();
			args.putLong("date", date);				
		}
		
		updateNotificationFrame(connectionStatus, args);		
	}
		
	private void updateNotificationFrame(ConnectionStatus status, Bundle args) {
		String text = null;		

		Z7Logger.finest(TAG, "updateNotificationFrame. reason:" + status);

		// Connected, triggers-only, and any state without accounts need no warning strip.
		if (status == ConnectionStatus.CONNECTED || status == ConnectionStatus.TRIGGERS || !hasAccounts()) {
			notificationFrame.setVisibility(View.GONE);
			return;
		}
		
		// Paused and quiet time are chosen by the user, so they also keep the strip hidden.
		if (status==ConnectionStatus.PAUSED || status==ConnectionStatus.QUIET_TIME) {
			notificationFrame.setVisibility(View.GONE);
			return;
		}
		
		text = getString(status.labelId);		

		// A "{0}" in the status label becomes the date, a space and the time, each in the device's
		// format, taken from args or from the current time when args is null.
		if (text.contains("{0}")) {
			long when = (args != null) ? args.getLong("date") : System.currentTimeMillis();
			Date date = new Date(when);
			java.text.DateFormat dateFormat = DateFormat.getDateFormat(this);
			java.text.DateFormat timeFormat = DateFormat.getTimeFormat(this);
			text = text.replace("{0}", dateFormat.format(date) + ' ' + timeFormat.format(date));		
		}
		
		notificationIcon.setImageResource(ResourceHelper.getConnectionStatusIcon(status));
		notificationText.setText(text);
		notificationFrame.setVisibility(View.VISIBLE);
		listNotifyDivider.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onContentReady() {
		// Registers for connection updates and redraws rows once the content is ready; the adapter
		// may not exist yet, hence the null check.
		registerStatusListener();
		if (accountsAdapter!=null)
			accountsAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		accountManager.removeListener(accountStatusObserver);
	}

	@Override
	protected void onResume() {
		Z7Logger.finest(TAG, "onResume");
		super.onResume();

		paused = false;
		// Requeries so rows reflect changes made while paused, redraws, then redirects to
		// provisioning if no accounts are left.
		if ((cursor != null) && (accountsAdapter != null)) {
			cursor.requery();
			accountsAdapter.notifyDataSetChanged();
			showMsisdnValidation();
		}

		AbstractFrontActivity parentActivity = ((AbstractFrontActivity) getParent());
		// The parent front activity recomputes its selected tab each time this screen returns.
		parentActivity.refreshTabIndex();		

		accountManager.addListener(accountStatusObserver);
		
		// register handler for connection status updates
		registerStatusListener();
	}

	// ////////////////////////////////////////////////////////////////////
	// Dialogs, menus handlers
	// ////////////////////////////////////////////////////////////////////
	@Override
	protected Dialog onCreateDialog(final int id) {
		// The pause and resume menu ids both build the same account-selection dialog;
		// hasMultipleAccounts creates and returns it.
		switch (id) {
		case R.id.account_menu_pause:
		case R.id.account_menu_resume:
			return hasMultipleAccounts();
		default:
			return super.onCreateDialog(id);
		}
	}

	public static class AccountsEmailHomeAdapter extends AccountsAdapter {
		final EmailHomeActivity home;

		public int nameColumn;
		public int nameIdColumn;
		public int provisionNameColumn;
		public int statusColumn;
		public int status2Column;

		public AccountsEmailHomeAdapter(EmailHomeActivity home, Context context,
				Cursor cursor) {
			super(context, cursor);
			this.home = home;
			nameColumn = cursor.getColumnIndexOrThrow("name");
			nameIdColumn = cursor.getColumnIndexOrThrow("name_id");
			provisionNameColumn = cursor.getColumnIndexOrThrow("provision_name");
			statusColumn = cursor.getColumnIndexOrThrow("status");
			status2Column = cursor.getColumnIndexOrThrow("status2");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void bindView(View row, Context context, Cursor cursor) {
			// The holder is the one newView stored in the row's tag, so every row passed here must
			// come from newView.
			final AccountViewHolder holder = (AccountViewHolder) row.getTag();
			holder.nameText.setText(cursor.getString(nameColumn));
			String nameId = cursor.getString(nameIdColumn);
			String provisionName = cursor.getString(provisionNameColumn);
			String type = "";
			// The account type label is computed only when the customization integer resource is
			// 0; otherwise the type text is empty.
			if (home.getResources().getInteger(R.integer.microsoft_customization) == 0) {
				type = AppUtility.getAccountTypeLabel(context, nameId, 0,
						provisionName);
			}
			holder.emailText.setText(type);
			holder.accountIcon.setImageResource(home.stringResources.getProviderIcon(cursor
					.getString(nameIdColumn)));

			int accountId = cursor.getInt(cursor
					.getColumnIndexOrThrow("account_id"));
			ConnectionStatus connectionStatus = AppUtility.getConnectionState(home, home.accountManager, accountId);
			boolean inProgress = false;
			// Only these five states can show sync progress, tested with flag 256 on the account;
			// every other state leaves inProgress false. The progress bar and the status icon are
			// shown one at a time, never both.
			switch (connectionStatus) {
			case CONNECTED:
			case TRIGGERS:
			case BATTERY_LOW:
			case QUIET_TIME:
			case FORCED_UPGRADE:
				inProgress = home.accountManager.getAccount(accountId).isSyncing(256);
			}

			int statusIcon = ResourceHelper.getConnectionStatusIcon(connectionStatus);
			holder.progressBar.setVisibility( inProgress ? View.VISIBLE : View.INVISIBLE);
			holder.statusIcon.setImageResource(statusIcon);
			holder.statusIcon.setVisibility(inProgress ? View.INVISIBLE : View.VISIBLE);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Uses the inflater inherited from AccountsAdapter, not the activity's.
			final View row = inflater.inflate(R.layout.account_list_item, null);
			final AccountViewHolder holder = new AccountViewHolder(this);
			holder.nameText = (TextView) row.findViewById(R.id.account_name);
			holder.emailText = (TextView) row.findViewById(R.id.account_type);
			holder.statusText = (TextView) row.findViewById(R.id.account_state_info);
			holder.accountIcon = (ImageView) row.findViewById(R.id.account_icon);
			holder.statusIcon = (ImageView)row.findViewById(R.id.status_icon);
			holder.progressBar = (ProgressBar)row.findViewById(R.id.status_progress_bar);
			row.setTag(holder);

			return row;
		}		
	}

	/**
	 * Builds the pause/resume dialog from the accounts cursor. With more than one account, a
	 * pseudo item with id -1 and no provider goes first; it counts as paused only when every
	 * account is, so paused and unpaused accounts give false. With one or no accounts the list is
	 * used as is. The OK listener receives both the flag and the list.
	 */
	public Dialog hasMultipleAccounts() {

		ArrayList<AccountItem> accounts = loadActiveAccounts();
		boolean hasActiveAccounts = accounts.size() > 1;

		if (hasActiveAccounts) {
			// add the pseudo account to allow user to select all accounts
			AccountItem item = new AccountItem();
			item.setDisplayName(getString(R.string.pause_all_accounts_dilog_item));
			item.setAccountId(-1);
			item.setProviderId(null);
			boolean isPaused = true;
			for (int i = 0; i < accounts.size(); i++)
				isPaused = isPaused && accounts.get(i).isPaused();
			item.setPaused(isPaused);

			// add the pseudo account to the top of the list
			accounts.add(0, item);
		}

		// build the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.mainmenu_icon_email);
		builder.setTitle(getString(R.string.pause_account_dialog_title));
		LayoutInflater factory = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialogView = factory.inflate(R.layout.im_sign_out_dialog, null);
		ListView accountsListView = (ListView) dialogView.findViewById(R.id.im_sign_out_accouunt_list);

		builder.setView(dialogView);

		// set the ok button
		builder.setPositiveButton(R.string.button_ok,
				new PauseDialogClickListener(this, hasActiveAccounts, accounts));

		AlertDialog dialog = builder.create();
		// The list adapter and dismiss listener are attached after create, on the views inflated
		// for this dialog.
		accountsListView.setAdapter(new PauseAccountListAdapter(this, accounts));
		dialog.setOnDismissListener(new PauseDialogDismissListener(this));

		return dialog;
	}

	/**
	 * Reads every row of the activity's query, so status-5 accounts are already excluded. Each
	 * paused value comes from that account's own preferences, defaulting to false. The walk moves
	 * the shared cursor; onItemClick repositions it with moveToPosition before reading.
	 */
	private ArrayList<AccountItem> loadActiveAccounts() {
		ArrayList<AccountItem> items = new ArrayList<AccountItem>(
				cursor.getCount());

		if (cursor.moveToFirst()) {
			do {
				AccountItem item = new AccountItem();
				int id = cursor.getInt(cursor
						.getColumnIndexOrThrow("account_id"));
				item.setAccountId(id);
				item.setDisplayName(cursor.getString(cursor
						.getColumnIndexOrThrow("name")));
				item.setProviderId(cursor.getString(cursor
						.getColumnIndex("name_id")));

				SharedPreferences pref = PreferencesProvider.forAccount(this, id);
				boolean isPublished = pref.getBoolean("paused", false);
				item.setPaused(isPublished);
				items.add(item);
			} while (cursor.moveToNext());
		}

		Z7Logger.finest(TAG, "Found " + items.size() + " active accounts");
		return items;
	}

}
