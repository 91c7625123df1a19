/*
 * Application object that, in the UI process, starts a shared background looper thread, builds the
 * ServiceManager on it and a ServiceClient, pushes connection settings from resources when none
 * are configured, and applies first-run defaults once. Activities reach the account manager, event
 * bus and other services through its getters and register connection listeners on the event bus.
 * In the engine process onCreate stops after the base setup, so serviceManager and dataStore stay
 * null there and the getters that use them would throw NullPointerException.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.HandlerThread;
import android.os.Looper;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.ClientAccountManager;
import com.pelvitec.Z7.account2.ConnectionManager;
import com.pelvitec.Z7.account2.QuietTimeHandler;
import com.pelvitec.Z7.account2.ServiceManager;
import com.pelvitec.sync.autosync.AutoSyncHandler;
import com.pelvitec.Z7.service.systemmanager.ConnectionListener;
import com.pelvitec.Z7.api.system.ConnectionSettings;
import com.pelvitec.Z7.service.systemmanager.SystemManager;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ClientApplication extends Z7Application {
	private static final String TAG = "ClientApplication";

	private ServiceManager serviceManager;
	private ServiceClient dataStore;

    /**
     * Static, so one thread per process; it is started only in onCreate, so getUiLooper returns
     * null in the engine process where it never starts.
     */
    private static HandlerThread uiThread = new HandlerThread("Z7.uiAction");

	@Override
	public void onCreate() {
		super.onCreate();

		if (isEngineProcess()) {
        	Z7Logger.finest(TAG, "Running in service process, skipping the rest of initialization");
        	return;
        }

		// The thread must be started before getLooper, which waits until its looper is ready.
		uiThread.start();
		serviceManager = new ServiceManager(getApplicationContext(), uiThread.getLooper());
		dataStore = new ServiceClient(this);

        // Connection settings are applied before the first-run defaults.
        configureConnection();
        initializeFirstRun();
	}

	public ServiceClient getServiceClient() {
		return dataStore;
	}

	private void initializeFirstRun() {
        // The flag in the private ClientPreferences file makes defaults apply only once per
        // install; it is set only after the defaults are committed.
        if (!isInitialSettingsSaved()) {
            applyDefaultPreferences();
            markInitialSettingsSaved();
        }
    }

    private boolean isInitialSettingsSaved() {
        SharedPreferences preferences = getSharedPreferences("ClientPreferences", MODE_PRIVATE);
        return preferences.getBoolean("initialSettingsSaved", false);
    }

    void markInitialSettingsSaved() {
        SharedPreferences.Editor editor = getSharedPreferences("ClientPreferences", MODE_PRIVATE).edit();
        editor.putBoolean("initialSettingsSaved", true);
        editor.commit();
    }

    private void applyDefaultPreferences() {
    	Z7Preferences pref = PreferencesProvider.forGlobal(this);
    	PreferenceEditor editor = pref.newEditor();
        // The resource integer 1 stores true; any other value stores false.
        boolean imLoadAvatars = getResources().getInteger(R.integer.im_load_avatars) == 1;
        editor.addBoolean("im_load_avatars", imLoadAvatars);
        editor.commit();
    }

    private void configureConnection() {
		// check if we already have settings saved in configuration manager
		if (!serviceManager.getEventBus().loadConfig().isConfigured()) {
			// if not, push settings from app configuration file
			Z7Logger.fine("ClientApplication", "Setting connection settings");
			
			String brandId = getString(R.string.general_brand_id);
			String host =  getString(R.string.general_relay_host);
			Integer port =  getResources().getInteger(R.integer.general_relay_port);
			
			String globalDiscoveryServiceLookupUrl = getString(R.string.settings_global_service_discovery_lookup_url);
			Integer value = getResources().getInteger(R.integer.settings_enable_global_service_discovery_lookup);
			boolean enableGlobalDiscoveryServiceLookup = false;
			// Discovery lookup is enabled only when the resource integer equals 1.
			if (value != null && value == 1) {
				enableGlobalDiscoveryServiceLookup = true;
			}
		
			ConnectionSettings settings = new ConnectionSettings(brandId, host, port, globalDiscoveryServiceLookupUrl, enableGlobalDiscoveryServiceLookup);
			serviceManager.getEventBus().applyConfig(settings);
		}
    }

    @Override
	public void onTerminate() {
    	Z7Logger.fine(TAG, "onTerminate");
		super.onTerminate();
	}

	public void signOutAllAccounts(Activity activity) {
		// 4 | 1 is 5, so only accounts whose scope column equals exactly 5 are selected.
		int scopeNameAndSettings = 4 | 1;
        String selectionForIm = "scope=" + String.valueOf(scopeNameAndSettings);
        Cursor cursor = getContentResolver().query(Accounts.accountsUri,
                        new String [] {"account_id", "im_status", "scope"}, selectionForIm, null, null);
        if (cursor == null) {
        	if (cursor != null) {
        		cursor.close();
        	}
        	return;
        }

        ConnectionManager connectionManager;
        try {
        	// A new ConnectionManager is made per account and each signs out with its stored
        	// im_status; an exception ends the loop and is only logged, leaving later accounts
        	// signed in.
        	while (cursor.moveToNext()) {
        		connectionManager = createImSession(activity);
        		int accountId = cursor.getInt(0);
				String previousState = cursor.getString(1);
				connectionManager.getContentStore(accountId).signOut(previousState);
			}
        } catch (Exception e) {
            Z7Logger.severe(TAG, "Error while signing out from all IM accounts", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
		}
	}

	public ConnectionManager createImSession(Context activity) {
		// Each call builds a new ConnectionManager over the shared ServiceManager.
		return new ConnectionManager(serviceManager, new ConfirmationDialogPresenter(activity));
	}

	public void registerListener(ConnectionListener listener) {
		Z7Logger.info(TAG, "registerListener: " + listener);
		serviceManager.getEventBus().registerCallback(listener);
	}

	public void unregisterListener(ConnectionListener listener) {
		serviceManager.getEventBus().unregisterCallback(listener);
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing connectivity service or no active network both count as unavailable.
		return info != null && info.isConnected();
	}

	public boolean isConnected() {
        return serviceManager.isApiAvailable();
    }

    public boolean isLoggedIn() {
        return serviceManager.supportsFeature();
    }

    public Looper getUiLooper() {
		return uiThread.getLooper();
    }

	public SystemManager getConnection() {
		return serviceManager.getEventBus();
	}

	public ClientAccountManager getAccountManager() {
		return this.serviceManager.getStore();
	}

	public QuietTimeHandler getContactsManager() {
		return this.serviceManager.getQuietTimeHandler();
	}

	public AutoSyncHandler getImClient() {
		return this.serviceManager.getEventQueue();
	}

	public static ClientApplication from(Application app) {
		// A non-ClientApplication is reported as IllegalArgumentException with the
		// ClassCastException as its cause.
		try {
			return (ClientApplication)app;
		} catch (ClassCastException e) {
			throw new IllegalArgumentException("", e);
		}
	}
}
