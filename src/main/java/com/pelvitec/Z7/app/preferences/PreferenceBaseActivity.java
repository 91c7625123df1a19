/*
 * Base class for the settings activities. It copies a remote preference map, global or per
 * account, into the default SharedPreferences that the preference widgets read. It records each
 * edit so that the net changes can be sent back when the activity pauses. onCreate resolves the
 * account from the launch extras, calls addPreferences, sets defaultPrefs and then calls
 * initPreferences. initPreferences copies values by key naming convention, calls the subclass
 * bindPreferences and disables preferences the provider marks as forced. When appLockActive is
 * set, user input refreshes the app lock timer, and finishIfAccountRemoved ends the activity for
 * its own account id or for 0.
 */
package com.pelvitec.Z7.app.preferences;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account.AccountHelper;
import com.pelvitec.Z7.account2.ConnectionManager;
import com.pelvitec.Z7.app.AppLock;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.shared.PreferenceEntry;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public abstract class PreferenceBaseActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, ActivityPreferenceRunner {

	/**
	 * In-memory copy of the provider's preferences. onSharedPreferenceChanged keeps it in step
	 * with edits, and subclasses read it in bindPreferences.
	 */
	Map remotePrefs;
	SharedPreferences defaultPrefs;
	protected int accountId;
	protected String accountType;
	protected Account account;
	protected ClientApplication app;

	/**
	 * Maps each key to a two-element array: the value when first loaded and the latest value.
	 * onPause sends these changes and then clears the map.
	 */
	private HashMap pendingChanges = new HashMap();
	/**
	 * Maps each key to the list of LockRequirements currently keeping that preference disabled.
	 */
	private Hashtable restrictionListeners = new Hashtable();

	protected ConnectionManager accountManager;

	// Indicates whether or not the preferences were launched from the platform
	// settings.
	protected boolean fromExternal = false;
	/**
	 * Holds the callback for one outstanding request, and it is cleared after the first non-lock
	 * result.
	 */
	private ActivityPreferenceCallback pendingResultCallback;

	// If application lock is active, the activity needs to deactivate it when it is closed
	protected boolean appLockActive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Custom title bar
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);
		Intent launch = getIntent();
		Bundle extras = launch.getExtras();

		app = (ClientApplication) getApplication();
		accountManager = app.createImSession((Context) this);

		// With no extras, accountId stays 0 and account stays null, so the global preferences are
		// used.
		if (extras != null) {
			accountId = getIntent().getIntExtra("account_id", 0);
			accountType = extras.getString("am_type");

			// If the account object is included as an extra, the activity is
			// launched from the account settings menu. Otherwise it is launched
			// from within the application.
			if (extras.containsKey("account")) {
				// An Account extra means the launch came from the platform account settings, so
				// the internal id is looked up from it.
				fromExternal = true;
				account = (Account) extras.get("account");

				// Translate the external account to an internal account
				// identifier
				accountId = AccountHelper.getInstance(this).getAccountId(
						account);
				// For an unknown account the activity finishes before the receiver is registered.
				// This is why onDestroy catches IllegalArgumentException.
				if (accountId <= 0) {
					Z7Logger.severe("PreferenceBaseActivity",
							"account id not found for " + account);
					finish();
					return;
				}
			} else {
				account = AccountHelper.getInstance(this).getAccount(
						accountType, accountId);
			}
		}

		if (getResources().getInteger(R.integer.microsoft_customization) == 1) {
			ResourceHelper resourceHelper = new ResourceHelper(getResources());
			int providerIcon = resourceHelper.getProviderIcon("eas");
			AppUtility.setTitleBar(this, getString(R.string.email_client_name),
					providerIcon);
		}

		Z7Logger.info("PreferenceBaseActivity", "onCreate(), accountId="
				+ accountId + ", isFromExternal=" + fromExternal);

		// Order matters. Preferences are added first so bindPreferences can find them, and
		// defaultPrefs must be set before initPreferences edits it.
		addPreferences();
		defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(PreferenceBaseActivity.this);

		// Subclasses may override this, as GeneralPreferencesActivity does to pass 0.
		initPreferences(accountId);
		
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valrevio.Z7.ACCOUNT_REMOVED");
        intentFilter.addAction("com.valrevio.Z7.DATA_WIPED");
		registerReceiver(accountReceiver, intentFilter);
	}
	
	protected void finishIfAccountRemoved(int accountId) {
        // An id of 0 finishes every instance, whatever account it shows. Setting accountRemoved
        // stops onPause from sending pending changes for an account that is gone.
        if (accountId == this.accountId || accountId == 0) {
            Z7Logger.info("PreferenceBaseActivity", "Account was removed or client was wiped, finishing activity.");
            accountRemoved = true;
            finish();
        }
    }
	
	 /**
	  * This field initializer runs before onCreate, so the receiver exists when it is registered.
	  */
	 private BroadcastReceiver accountReceiver =
	            new AccountRemovedReceiver(this);
	        
	private boolean accountRemoved = false;
	 
	/**
	 * Hook that runs before remotePrefs is loaded and before any values are written.
	 */
	protected void beforeInitPreferences() {};

	@Override
	protected void onResume() {
		super.onResume();

		// The listener is registered only while the activity is resumed, so writes made in
		// onCreate are not recorded as changes.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

        // If necessary, activates lock
        if (appLockActive) {
        	AppLock.checkLockOnResume(this);
        }
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Net changes are sent once per pause and then cleared, so the same changes are not sent
		// again. Nothing is sent after account removal.
		if (!pendingChanges.isEmpty() && !accountRemoved) {
			notifySettingsChanged(accountId, pendingChanges);
			pendingChanges.clear();
		} else {
			Z7Logger.finest("PreferenceBaseActivity",
						"skipping settingsChanged for no changes to " + accountId);
		}

		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		
        // If necessary, deactivates lock
        if (appLockActive) {
        	AppLock.recordUsageOnPause(this);
        }
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The receiver is not registered when onCreate returned early.
            unregisterReceiver(accountReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered when onCreate finished early.
        }
    }
	
    // ***************************************
    // ---- Capture inactivity with BackGround app lock.

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Refreshes lock timer
        if (appLockActive) {
        	AppLock.recordUsage(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Refreshes lock timer
        if (appLockActive) {
        	AppLock.recordUsage(this);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Refreshes lock timer
        if (appLockActive) {
        	AppLock.recordUsage(this);
        }
        return super.onTrackballEvent(event);
    }


	/**
	 * Keeps the first loaded value across repeated edits, so only the net change stays queued. For
	 * example, a checkbox loaded as false and set to true queues {false,true}. Setting it back to
	 * false then compares the stored false with false and drops the key. load is never null,
	 * because callers pass it through toInt, toBoolean, toLong or toText.
	 */
	protected void recordChange(String key, Object load, Object save) {
		Object[] states = (Object[]) pendingChanges.get(key);
		if (states != null) {
			pendingChanges.remove(key);
			load = states[0];
		}
		if (!load.equals(save)) {
			pendingChanges.put(key, new Object[] { load, save });
		}
	}

	/**
	 * Turns each {old,new} pair into key to new value. Account 0 sends the map to the app
	 * connection; any other id sends it to that account's settings.
	 */
	private void notifySettingsChanged(int account, Map changes) {
		Z7Logger.finest("PreferenceBaseActivity", "settingsChanged, accountId="
				+ account + ", change count=" + changes.size());

		Map saves = new HashMap();

		Z7Logger.finest("PreferenceBaseActivity", "Changed preferences:" + changes);
		Iterator i = changes.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			Object[] states = (Object[]) changes.get(key);

			Z7Logger.finest("PreferenceBaseActivity", "Account:" + account + " " + key + " "
							+ states[0] + "=>" + states[1]);
			saves.put(key, states[1]);
		}
		if (account == 0) {
			app.getConnection().updateSettings(saves);
		} else {
			accountManager.getAccount(account).setSettings((HashMap) saves);
		}
	}

	/**
	 * Returns false when the map is not loaded yet, when the key is missing, or when the key is
	 * mapped to null.
	 */
	protected boolean getBooleanPref(String name) {
		if (remotePrefs == null) {
			return false;
		}
		Boolean val = (Boolean) remotePrefs.get(name);
		if (val != null) {
			return val.booleanValue();
		} else {
			return false;
		}
	}

	/**
	 * Enables or disables a preference.
	 * 
	 * @param screen
	 *            The screen containing the preference.
	 * @param setting
	 *            The preference key.
	 * @param state
	 *            The state to apply.
	 */
	public void setPreferenceEnabled(PreferenceScreen screen, String setting,
			boolean state) {

		// A key that has no preference on this screen is ignored.
		Preference pref = screen.findPreference(setting);
		if (pref != null) {
			Z7Logger.finest("PreferenceBaseActivity", "Toggling: " + setting + "/" + pref + "/"
					+ pref.isEnabled() + "->" + state);
			pref.setEnabled(state);
		}
	}

	/**
	 * Each requirement is added once per key. A preference stays disabled until every requirement
	 * in its list is removed by unlockPreference.
	 */
	public void lockPreference(PreferenceScreen screen, String setting,
			LockRequirement requirement) {

		// Creates restriction map if necessary
		if (!restrictionListeners.containsKey(setting)) {
			restrictionListeners.put(setting, new Vector());
		}

		// Restricts preference
		Vector lockRequirements = (Vector) restrictionListeners.get(setting);
		if (!lockRequirements.contains(requirement)) {
			lockRequirements.add(requirement);
		}

		// Toggle preference's state
		setPreferenceEnabled(screen, setting, false);
	}

	public void unlockPreference(PreferenceScreen screen, String setting,
			LockRequirement requirement) {

		// Unrestricts preference
		if (restrictionListeners.containsKey(setting)) {
			
			Vector lockRequirements = (Vector) restrictionListeners.get(setting);
			// Removes every copy of the requirement. The preference is re-enabled only when no
			// other requirement is left.
			while (lockRequirements.contains(requirement)) {
				lockRequirements.remove(requirement);
			}
			
			// If no one requires it locked anymore
			if (lockRequirements.size() == 0) {
				// Toggle preference's state
				setPreferenceEnabled(screen, setting, true);
				// The entry is dropped so that a later lock starts a fresh list.
				restrictionListeners.remove(setting);
			}
		}
	}

	/**
	 * Any forced setting is disabled to avoid editing.
	 */
	private void applyForcedSettings(PreferenceScreen prefScreen) {

		if (prefScreen != null) {
			Map fields = prefScreen.getPreferenceManager().getSharedPreferences().getAll();
			// The provider is chosen by the accountId field, matching the choice made in
			// initPreferences.
			Z7Preferences provider = (accountId == 0) ? PreferencesProvider.forGlobal(this) : PreferencesProvider.forAccount(this, accountId);
			Map preferences = provider.getEntries();

			// Only keys already stored in SharedPreferences that also have a provider entry are
			// checked. If the lowest flag bit is set, the key is locked as FORCED; if it is clear,
			// only the FORCED requirement is released.
			for (Object key : fields.keySet()) {
				PreferenceEntry prefEntry = (PreferenceEntry) preferences.get(key);
				if (prefEntry != null) {
					// Is preference locked by the enterprise admin?
					if ((prefEntry.flags & 1) == 0) {
						unlockPreference(prefScreen, (String) key, LockRequirement.FORCED);
					} else {
						lockPreference(prefScreen, (String) key, LockRequirement.FORCED);
					}
				}
			}
		}
	}

	/**
	 * Adds preferences cached at client side. Any forced setting is disabled to
	 * avoid editing.
	 */
	public void initPreferences(int accountId) {

		// Runs before remotePrefs is replaced, so overrides still see the old map.
		beforeInitPreferences();

		// Set account preferences
		if (this.accountId > 0) {
			// If this is account preferences, use the account instead of the
			// platform
			// Build input fields using the current preferences
			Z7Preferences provider = PreferencesProvider.forAccount(this, this.accountId);
			remotePrefs = provider.getAll();
		} else {
			// Build input fields using the current preferences
			Z7Preferences provider = PreferencesProvider.forGlobal(this);
			remotePrefs = provider.getAll();
		}
		if (remotePrefs != null){
			if (remotePrefs.size() == 0)
				Z7Logger.warning("PreferenceBaseActivity", " Remote Prefs. Size 0 !");
		}
		
		// From here on remotePrefs is used without a null check, so getAll must return a map.
		Z7Logger.warning("PreferenceBaseActivity","----initPreferences()." + " remotePrefs="
				+ remotePrefs.size());

		// Preferences
		SharedPreferences.Editor prefs = defaultPrefs.edit();

		// The storage type is chosen from the key name, testing boolean first, then long, then
		// integer, then string. For example, "checkbox_beep" is stored with putBoolean and
		// "long_x" with putLong. "checkbox_x_INTEGER" is stored as a boolean, because the boolean
		// test runs first.
		for (Object entry : remotePrefs.entrySet()) {
			Z7Logger.finest("PreferenceBaseActivity.Preference","Found preference "
							+ ((Map.Entry) entry).getKey() + " with value "
							+ ((Map.Entry) entry).getValue());

			String key = (String) ((Map.Entry) entry).getKey();
			Object value = ((Map.Entry) entry).getValue();

			if (isBooleanKey(key)) {
				prefs.putBoolean(key, toBoolean(value));
				Z7Logger.finest("PreferenceBaseActivity", "Key:" + key + " B:" + value);
			} else if (isLongKey(key)) {
				prefs.putLong(key, toLong(key, value));
				Z7Logger.finest("PreferenceBaseActivity", "Key:" + key + " L:" + value);
			} else if (isIntegerKey(key)) {
				prefs.putInt(key, toInt(key, value));
				Z7Logger.finest("PreferenceBaseActivity", "Key's Flag: " + key + " = " + value);
			} else {
				prefs.putString(key, value.toString());
				Z7Logger.finest("PreferenceBaseActivity", "Key:" + key + " S:" + value);
			}
		}
		
		//signature check box is initialized it to false
		if (accountId > 0 && !remotePrefs.containsKey("checkbox_use_sig_rep_or_fwd")) {
			prefs.putBoolean("checkbox_use_sig_rep_or_fwd", false);
			Z7Logger.finest("PreferenceBaseActivity", "Key:checkbox_use_sig_rep_or_fwd B:false");
		}
		//signature username field is initialized it to string R.string.settings_mail_signature
		if (accountId > 0 && !remotePrefs.containsKey("edittext_preference_user_sig")) {
			prefs.putString("edittext_preference_user_sig", getResources().getString(R.string.settings_mail_signature));
			Z7Logger.finest("PreferenceBaseActivity", "Key:edittext_preference_user_sig was absent.");
		}
		// Committed before bindPreferences, so the widgets read the copied values.
		prefs.commit();

		// Forced settings are applied after binding, so any enabling done in bindPreferences is
		// overridden for locked keys.
		bindPreferences();

		// Filter account or platform preferences based on forbidden and dynamic
		// entries.
		applyForcedSettings(PreferenceBaseActivity.this.getPreferenceScreen());

	}

	/**
	 * Returns 0 for null. Numbers keep their long value, and text is parsed. For example, "12"
	 * gives 12, while "abc" logs a warning and gives 0.
	 */
	private long toLong(String name, Object value) {
		long val = 0;
		if (value == null) {
			val = 0;
		} else if (value instanceof Number) {
			val = ((Number) value).longValue();
		} else {
			try {
				val = Long.valueOf(value.toString());
			} catch (NumberFormatException e) {
				Z7Logger.warning("PreferenceBaseActivity", "Key " + name + " has invalid long value: "
								+ value);
			}
		}
		return val;
	}

	/**
	 * Text counts as true only when Boolean.valueOf accepts it, which means "true" in any letter
	 * case; "yes" gives false.
	 */
	private boolean toBoolean(Object value) {
		if (value == null) {
			return false;
		} else if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		} else {
			return Boolean.valueOf(value.toString()).booleanValue();
		}
	}

	/**
	 * Same rules as toLong. A Long larger than the int range is narrowed by intValue.
	 */
	private int toInt(String name, Object value) {
		int val = 0;
		if (value == null) {
			val = 0;
		} else if (value instanceof Number) {
			val = ((Number) value).intValue();
		} else {
			try {
				val = Integer.valueOf(value.toString());
			} catch (NumberFormatException e) {
				Z7Logger.warning("PreferenceBaseActivity", "Key " + name + " has invalid int value: "
								+ value);
			}
		}
		return val;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
			String key) {

		Z7Logger.fine("PreferenceBaseActivity", "onSharedPreferenceChanged :" + key);

		// If remotePrefs is not loaded yet, the change is not recorded, but the summaries are
		// still refreshed.
		if (remotePrefs != null) {
			Object load = remotePrefs.get(key);
			// These two keys are stored as strings by their widgets but are recorded and sent as
			// Integers, so the text is parsed. Integer.valueOf throws on non-numeric text.
			if ("pref_trunc_size".equals(key) || "pref_truc_time".equals(key)) {
				Integer val = Integer.valueOf(sharedPrefs.getString(key, "0"));
				recordChange(key, toInt(key, load), val);
				remotePrefs.put(key, val);
			} else {
				if (isBooleanKey(key)) {
					Boolean val = sharedPrefs.getBoolean(key, false);
					// Sets the checkbox widget to the stored value, so the widget and
					// SharedPreferences agree.
					CheckBoxPreference check = (CheckBoxPreference) findPreference(key);
					check.setChecked(val.booleanValue());
					recordChange(key, toBoolean(load), val);
					remotePrefs.put(key, val);
				} else if (isLongKey(key)) {
					Long val = sharedPrefs.getLong(key, 0);
					recordChange(key, toLong(key, load), val);
					remotePrefs.put(key, val);
				} else if (isIntegerKey(key)) {
					Integer val = sharedPrefs.getInt(key, 0);
					recordChange(key, toInt(key, load), val);
					remotePrefs.put(key, val);
				} else {
					String val = sharedPrefs.getString(key, "");
					recordChange(key, toText(load), val);
					remotePrefs.put(key, val);
				}
			}
		}
		updateSummaries();
	}

	private String toText(Object value) {
		if (value == null) {
			return "";
		} else if (value instanceof String) {
			return (String) value;
		} else {
			return String.valueOf(value);
		}
	}

	/**
	 * Key naming rules shared by initPreferences and onSharedPreferenceChanged. Both must classify
	 * a key the same way so that stored and recorded types match.
	 */
	private boolean isIntegerKey(String key) {
		return key.endsWith("_INTEGER");
	}

	private boolean isLongKey(String key) {
		return key.startsWith("long");
	}

	/**
	 * Matches "checkbox" anywhere in the key, not only as a prefix.
	 */
	private boolean isBooleanKey(String key) {
		return key.contains("checkbox") || key.contains("_BOOLEAN");
	}

	/**
	 * Called after every shared preference change and by subclasses at the end of binding.
	 */
	abstract void updateSummaries();

	abstract protected void addPreferences();

	abstract protected void bindPreferences();
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		Z7Logger.fine("PreferenceBaseActivity", "Received activity result req:" + requestCode
				+ " res:" + resultCode + " data:" + intent);
		
		// Requests 24051 and 24052 are for the app lock. A canceled result sends the user to the
		// home screen and finishes; other non-OK results are ignored.
		switch (requestCode) {
        case 24052:
        case 24051:
        //Handle application lock
			if (resultCode != RESULT_OK) {
				if (resultCode == RESULT_CANCELED) {
					//If user escapes the password, forces back to the home screen
					Intent intentHome = new Intent(Intent.ACTION_MAIN);
					intentHome.addCategory(Intent.CATEGORY_HOME);
					startActivity(intentHome);
					this.finish();
				}
			}
			break;
		// The pending callback receives the result once and is cleared before the default handling
		// runs.
		default:
			// Handle all other requests
			if (pendingResultCallback != null) {
				pendingResultCallback.onResult(resultCode, intent);
				pendingResultCallback = null;
			}

			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int resultCode,
			ActivityPreferenceCallback callback) {
		// Only one callback is held, so a second call before a result replaces the first.
		pendingResultCallback = callback;
		startActivityForResult(intent, resultCode);
	}
}
