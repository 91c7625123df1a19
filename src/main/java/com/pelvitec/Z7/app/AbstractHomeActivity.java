/*
 * Base home screen that lists accounts from a cursor and reacts to upgrade, phone number
 * validation and data wipe signals. onCreate builds the views through initViews, then registers
 * the home listener, the account observer and the wipe receiver; onDestroy releases the listener
 * and the wipe receiver. The validation receiver is tied to onStart and onStop instead. Subclasses
 * call bindCursor to supply the account rows, and the context menu reads the pressed row to choose
 * actions and build intents for the details, information and relogin screens. Upgrade state comes
 * from global preferences and decides which frames are visible.
 */
package com.pelvitec.Z7.app;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.email.ForceUpgradeEmailFront;
import com.pelvitec.Z7.app.preferences.GeneralPreferencesActivity;
import com.pelvitec.Z7.app.provisioning.MsisdnValidationActivity;
import com.pelvitec.Z7.account2.AccountService;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Base class for all home-screen implementations.
 * 
 */
public abstract class AbstractHomeActivity extends Z7AppBaseActivity implements AdapterView.OnItemClickListener 
{
	/**
	 * Set when the user picks the update menu item, after sync has been enabled for all accounts;
	 * nothing in this class reads or clears it.
	 */
	protected boolean updateRequested = false;

	/**
	 * Created with no looper argument, so it posts to the thread that constructs the activity; it
	 * is passed to HomeCallbackListener in onCreate.
	 */
	protected final Handler handler = new Handler();

	// callback
	protected HomeCallbackListener accountsObserver;

	public View accountListFrame;

	protected ListView providerList; 
	/**
	 * Account rows set by bindCursor and null until then. hasAccounts allows for null, but the
	 * context menu methods read it without a null check, so bindCursor must run before a menu can
	 * open.
	 */
	protected Cursor cursor;
	/**
	 * Column positions cached by bindCursor so rows are not looked up by name each time; they are
	 * valid only for the cursor bound with them.
	 */
	protected int accountIdIndex;
	protected int statusIndex;

	protected View notificationFrame;
	protected TextView notificationText;

	protected View welcomeFrame;

	protected View homescreenHeader;

	protected View upgradeFrame;

	protected ImageView notificationIcon;
	private int scopeIndex;

	private int amTypeIndex;

	private int userNameIndex;

	private int nameIdIndex;

	private int nameIndex;

	/**
	 * Stops the validation screen from being launched again while one is running;
	 * showMsisdnValidation sets it and request 9 returning clears it.
	 */
	private boolean msisdnValidationShown;

	protected LayoutInflater inflater;

	protected View listNotifyDivider;
	
	/** Hides and shows the corresponding widgets on home screen view */
	protected void setHomeScreenVisible(boolean isRootState)
	{
	    // Both views are looked up on every call. titleView is written only in the non-root
	    // branch, so the root state keeps whatever title it had.
	    TextView titleView = (TextView) findViewById(R.id.home_page_title);
	    TextView welcomeHeader = (TextView) findViewById(R.id.home_page_welcome);
	    
		if (isRootState)
		{
		    homescreenHeader.setVisibility(View.VISIBLE);
		    welcomeFrame.setVisibility(View.VISIBLE);
		    welcomeHeader.setText(R.string.welcome_home_title);
		    welcomeHeader.setVisibility(View.VISIBLE);
		    listNotifyDivider.setVisibility(View.VISIBLE);
		}
		else
		{
			// hide welcome frame and header
		    homescreenHeader.setVisibility(View.GONE);
	        welcomeFrame.setVisibility(View.GONE);
	        
	        titleView.setText(R.string.home_screen_title);  
	        
	        // Hide welcome message. 
	        welcomeHeader.setVisibility(View.GONE);
	        listNotifyDivider.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);

		// Views are built first so the fields they fill are set before any listener or receiver
		// below is registered.
		initViews();

		accountsObserver = new HomeCallbackListener(this, handler);
		clientApp.registerListener(accountsObserver);

		registerAccountObserver();

		// Register for data wipe events
		registerReceiver(dataWipedReceiver, new IntentFilter("com.valrevio.Z7.DATA_WIPED"));
	}

	protected void initViews() 
	{
		// setContentView must come before the findViewById calls below, which return null without
		// a layout.
		setContentView(R.layout.accounts_home_view);

		inflater = LayoutInflater.from(this);
		notificationFrame = findViewById(R.id.notification_frame);
		welcomeFrame = findViewById(R.id.welcome_frame);
		homescreenHeader = findViewById(R.id.homescreen_header);
		upgradeFrame = findViewById(R.id.upgrade_frame);
		accountListFrame = findViewById(R.id.account_list_frame);
		notificationIcon = (ImageView)findViewById(R.id.notification_icon);
		notificationText = (TextView) findViewById(R.id.notification_text);

		listNotifyDivider = findViewById(R.id.list_notify_divider);

		providerList = (ListView) findViewById(R.id.provider_list);
		providerList.setOnItemClickListener(this);
		// With this activity as the context menu listener, long presses on a row reach
		// onCreateContextMenu below.
		providerList.setOnCreateContextMenuListener(this);
	}

	protected void updateUpgradeState()
	{
		// A missing preference yields -1, which updateUpgradeFrame treats as no upgrade available.
		int latestUpgradeType = PreferencesProvider.forGlobal(this).getInt("latest_upgrade_type", -1);
		updateUpgradeFrame(latestUpgradeType);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Paired with unregisterReceiver in onStop, so validation requests are handled only while
		// the activity is started.
		registerReceiver(msisdnStateReceiver, new IntentFilter("com.valrevio.Z7.MSISDN_VALIDATION_STATE"));

	}

	/**
	 * Empty hook that subclasses may override.
	 */
	protected void onContentReady()
	{

	}

	public void onAccountsLoadingChanged(boolean isLoading)
	{

	}




	/**
	 * Three cases by value. -1 hides the upgrade frame and shows the account list and add button.
	 * 0 is a forced upgrade that hides the list, the divider and the add button. Any other value
	 * is optional and shows both the frame and the list. For example, 2 shows the optional text,
	 * keeps the list visible and passes 2 to onUpgradeTypeChanged when the frame is clicked.
	 */
	protected void updateUpgradeFrame(final int latestUpgradeType)
	{
		Button addAcctButton = (Button) findViewById(R.id.addAccount);

		if (latestUpgradeType == -1)
		{
			Z7Logger.finest("AbstractHomeActivity", "updateUpgradeFrame. no upgrade available, hiding frame");
			upgradeFrame.setVisibility(View.GONE);
			listNotifyDivider.setVisibility(View.GONE);
			accountListFrame.setVisibility(View.VISIBLE);
			addAcctButton.setVisibility(View.VISIBLE);
		}
		else
		{
			// latestUpgradeType is final so the listener captures the value from this call; a
			// later call replaces the listener.
			upgradeFrame.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// A forced upgrade opens the upgrade screen in the front's place.
					if (latestUpgradeType == 0)
						startActivity(new Intent(AbstractHomeActivity.this, ForceUpgradeEmailFront.class));
					else
						onUpgradeTypeChanged(latestUpgradeType);
				}
			});

			TextView upgradeText = (TextView) findViewById(R.id.upgrade_text);
			boolean isForcedUpgrade = (latestUpgradeType == 0);
			upgradeText.setText(isForcedUpgrade ? R.string.forced_upgrade_notification : R.string.optional_upgrade_notification);

			upgradeFrame.setVisibility(View.VISIBLE);

			if (isForcedUpgrade)
			{
				accountListFrame.setVisibility(View.GONE);
				listNotifyDivider.setVisibility(View.GONE);
			}
			else
			{
				accountListFrame.setVisibility(View.VISIBLE);
				listNotifyDivider.setVisibility(View.VISIBLE);
			}
			addAcctButton.setVisibility(isForcedUpgrade ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int result, Intent data)
	{
		// Request codes: 7 closes the home screen, 8 is only logged, and 9 is the validation
		// started by showMsisdnValidation. The codes are checked one after another, and every
		// result also reaches the superclass.
		if (reqCode == 7)
		{
			finish();
		}
		if (reqCode == 8)
		{
			Z7Logger.finest("AbstractHomeActivity", "kill and restart");
		}
		
		if (reqCode == 9)
		{
			// Cleared whatever the result, so a later broadcast can show validation again; a
			// cancelled validation also closes the home screen.
			msisdnValidationShown = false;
			if(result == RESULT_CANCELED)
			{
				finish();
			}
		}

		Z7Logger.finest("AbstractHomeActivity", "result:" + result);
		super.onActivityResult(reqCode, result, data);
	}

	/** The extra of the engine's MSISDN_VALIDATION_STATE broadcast that asks for validation. */
	private static final String MSISDN_REQUIRED_TAG = "validation_blocked";

	private BroadcastReceiver msisdnStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Z7Logger.fine("AbstractHomeActivity", "Msisdn state receiver. received a msisdn state change submission: ");
			Bundle extras = intent.getExtras();

			// Only a true boolean under the key triggers validation; null extras, a missing key or
			// false are ignored.
			if (extras != null)
			{
				if (extras.containsKey(MSISDN_REQUIRED_TAG))
				{
					boolean msisdnRequired = extras.getBoolean(MSISDN_REQUIRED_TAG, false);
					if (msisdnRequired)
					{
						showMsisdnValidation();
					}

				}
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog ret = null;
		switch (id)
		{
			case R.id.account_menu_about:
				// Reached through showDialog with the menu item id, so the about menu id also
				// serves as the dialog id.
				ret = AppUtility.aboutDialog(AbstractHomeActivity.this);
				break;
			default:
				ret = super.onCreateDialog(id);
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.account_menu_settings:
			{
				Intent intent = new Intent(this, GeneralPreferencesActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				startActivity(intent);
				result = true;
				break;
			}

			case R.id.account_menu_update:
			{
				// Sync is enabled for every account through the syncer before the request is
				// recorded.
				accountManager.getSyncer().enableAll();
				updateRequested = true;
				result = true;
				break;
			}

			case R.id.account_menu_help   :
			{
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(AppUtility.getHelpUrl(this)));
				// The help link opens only when some activity can handle it, but the selection
				// still counts as handled and never falls through to the superclass.
				if (AppUtility.canHandleIntent(this, i)) 
				{
					startActivity(i);
				}
				result = true;
				break;
			}

			case R.id.account_menu_about  :
			{
				showDialog(item.getItemId());
				result = true;
				break;
			}

			default:
			{
				Z7Logger.severe("AbstractHomeActivity", "onOptionsItemSelected.not handled :" + item + "," + item.getItemId());
				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}

	//Context Menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Items whose row id is -1 get no menu. The values below come from the cursor's current
		// row, so the cursor must already sit on the pressed item.
		if (((AdapterView.AdapterContextMenuInfo) menuInfo).id != -1)
		{
			getMenuInflater().inflate(R.menu.account_item, menu);
			int accountId = cursor.getInt(accountIdIndex);
			int defAccountId = PreferencesProvider.forGlobal(this).getInt("default_account_id", -1);
			
			MenuItem menuItem = menu.findItem(R.id.account_menu_set_as_default);
			// Set as default appears only when there is more than one account, the account can
			// compose and it is not already the default; with two accounts and default_account_id
			// 3, pressing account 3 hides the item.
			menuItem.setVisible(hasMultipleAccounts() && isComposeCapable(accountId) && (accountId != defAccountId));

			int status = cursor.getInt(statusIndex);  
			// Status 4 is the value AccountDetailsActivity shows as needing relogin; only then is
			// the relogin item made visible.
			if (status == 4)
			{
				MenuItem menuItemReLogin = menu.findItem(R.id.account_menu_relogin);
				menuItemReLogin.setVisible(true);
			}
		}
	}

	private boolean hasMultipleAccounts() 
	{
		// Assumes a bound cursor, unlike hasAccounts.
		return cursor.getCount() > 1;
	}

	private boolean isComposeCapable(int accountId) 
	{
		// An unknown account id gives null and counts as not able to compose.
		AccountService accountService = accountManager.getAccount(accountId);
		if(accountService == null)
			return false;

		return accountService.getSupportedFeatures(256).has("compose");
	}

	private void saveDefaultAccountId(String key, int accountId) 
	{
		// Writes the global preference that onCreateContextMenu reads to hide the item for the
		// current default account.
		PreferencesProvider.forGlobal(this).newEditor().addInt(key, accountId).commit();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		boolean result = false;
		// Values come from the cursor's current row; when the cursor is past the last row, no item
		// does anything.
		if (!cursor.isAfterLast() ) {
			Intent intent = null;
			String acctName = cursor.getString(nameIndex);
			int accountId = cursor.getInt(accountIdIndex);
			String providerName = cursor.getString(nameIdIndex);
			int scope = cursor.getInt(scopeIndex);
			String am_type = cursor.getString(amTypeIndex);
			
			switch (item.getItemId()) {
			case R.id.account_menu_set_as_default:
			{
				saveDefaultAccountId("default_account_id", accountId);
				break;
			}
			
			case R.id.account_menu_status:
			{
				intent = new Intent(this, AccountDetailsActivity.class);
				intent.putExtra("account_id", accountId);
				intent.putExtra("name", acctName);
				intent.putExtra("name_id", providerName);
				intent.putExtra("scope", cursor.getInt(scopeIndex));
				intent.putExtra("am_type",cursor.getString(amTypeIndex) );
				// Passed as a byte because AccountDetailsActivity reads it with getByteExtra; an
				// int extra there would give its default of 0.
				intent.putExtra("account_status", (byte) cursor.getInt(statusIndex));
				// NO_HISTORY keeps the details screen out of the back stack once the user leaves
				// it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			
				startActivity(intent);
				break;
			}
			case R.id.account_menu_info:
			{
				intent = new Intent(this, AccountInformationActivity.class);
				intent.putExtra("account_id", accountId);
				intent.putExtra("name_id", providerName);
				intent.putExtra("scope", cursor.getInt(scopeIndex));
				startActivity(intent);
				break;
			}
			case R.id.account_menu_remove:
			{
				// Nothing is removed in this method; it only shows the dialog built by AppUtility.
				AppUtility.removeAccountDialog(this, accountManager, accountId, acctName, am_type).show();;						
				break;
			}
			
			case R.id.account_menu_settings:
			{
				openAccountSettings(am_type, accountId);
				break;
			}
			case R.id.account_menu_relogin:
			{
				intent = new Intent(this, AccountReloginActivity.class);
				intent.putExtra("username", cursor.getString(userNameIndex));
				intent.putExtra("account_id", accountId);
				intent.putExtra("scope", scope);
				startActivity(intent);
				break;
			}
			default:
				Z7Logger.severe("AbstractHomeActivity", "onContextItemSelected.not handled :" + item + "," + item.getItemId());
				break;
			}		
		}
		return result;
	}

	/**
	 * Called from the account context menu with the row's am_type and account id.
	 */
	public abstract void openAccountSettings(String am_type, int accountId);


	/**
	 * Must run before the context menu is used. getColumnIndexOrThrow throws
	 * IllegalArgumentException if any of the seven columns is missing, so the cursor's projection
	 * must include status along with the other names.
	 */
	protected void bindCursor(Cursor c)
	{
		cursor = c;
		accountIdIndex = c.getColumnIndexOrThrow("account_id");
		nameIndex = c.getColumnIndexOrThrow("name");
		nameIdIndex = cursor.getColumnIndexOrThrow("name_id");
		userNameIndex = cursor.getColumnIndexOrThrow("user_name");
		statusIndex = cursor.getColumnIndexOrThrow("status");
		scopeIndex = cursor.getColumnIndexOrThrow("scope");
		amTypeIndex = cursor.getColumnIndexOrThrow("am_type");

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.account_menu_help);
		if(menuItem != null)
		{
			// Help is hidden when the show_online_help_option integer resource is 0.
			menuItem.setVisible(getResources().getInteger(R.integer.show_online_help_option) != 0);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/** Register account observer. */
	void registerAccountObserver() 
	{
		// Called once from onCreate, after the home listener is registered.
		accountManager.register(new RefreshCallback(this));
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver dataWipedReceiver = new DataWipedReceiver(this);

	private void showMsisdnValidation()
	{			
		Z7Logger.fine("AbstractHomeActivity", "showMsisdnValidationUi, already shown: " + msisdnValidationShown);
		// Repeated broadcasts start nothing while the validation screen is up; SINGLE_TOP also
		// avoids a second copy if it is already on top.
		if(!msisdnValidationShown)
		{
			msisdnValidationShown = true;
			Intent msisdnProvisioning = new Intent();
			msisdnProvisioning.setClass(this, MsisdnValidationActivity.class);
			msisdnProvisioning.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(msisdnProvisioning, 9);
		}
	}

	@Override
	protected void onStop()
	{
		// Matches the registration in onStart.
		unregisterReceiver(msisdnStateReceiver);

		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		clientApp.unregisterListener(accountsObserver);

		unregisterReceiver(dataWipedReceiver);

		super.onDestroy();
	}

	protected boolean hasAccounts()
	{
		// Callable before bindCursor: a null cursor counts as no accounts.
		return cursor != null && cursor.getCount() > 0;
	}

	public void onStateRestored(Bundle savedState)
	{
	}

	public void onStateSaved(Bundle outState)
	{
		//override in subclasses
	}

	/**
	 * Called with the upgrade type when an optional upgrade frame is clicked; a forced upgrade
	 * opens ForceUpgradeEmailFront instead.
	 */
	protected abstract void onUpgradeTypeChanged(int latestUpgradeType);
}
