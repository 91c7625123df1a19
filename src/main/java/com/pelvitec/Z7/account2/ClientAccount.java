/*
 * Holds one account's local sync state as boolean flags in its own preferences and turns it into
 * auto-sync behaviour. The paused, quiet-time, roaming and low-battery flags are written only
 * through toggleState, which reports whether a flag changed and notifies the index listener. The
 * public setters call reevaluateAutoSync only after a real change; it enables the auto-sync
 * strategy when all four flags are clear and disables it otherwise. Login, naming, parameter and
 * selection calls go to the session the factory gives for the account id, and account facts are
 * read fresh from the accounts provider.
 */
package com.pelvitec.Z7.account2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.pelvitec.account.proxy.AccountApi;
import com.pelvitec.account.proxy.AccountRecord;
import com.pelvitec.Z7.account2.AccountService;
import com.pelvitec.account.proxy.IndexCallback;
import com.pelvitec.sync.autosync.AutoSyncStrategy;
import com.pelvitec.sync.autosync.AutoSyncStrategyFactory;
import com.pelvitec.sync.quiettime.QuietTimeSettingsImpl;
import com.pelvitec.sync.quiettime.QuietTimeWindow;
import com.pelvitec.Z7.common.Z7FeatureGate;
import com.pelvitec.Z7.common.account.AccountParameters;
import com.pelvitec.Z7.common.account.AccountValidator;
import com.pelvitec.Z7.common.config.ConfigStore;
import com.pelvitec.Z7.common.config.EmailFeatures;
import com.pelvitec.Z7.common.config.ImFeatures;
import com.pelvitec.Z7.common.config.PreferenceStore;
import com.pelvitec.Z7.shared.AutoSyncPreferences;
import com.pelvitec.Z7.shared.AutoSyncSettings;
import com.pelvitec.Z7.shared.FolderViewPreferences;
import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.QuietTimeSettings;
import com.pelvitec.Z7.shared.SyncMode;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;

import java.util.Date;
import java.util.HashMap;

public class ClientAccount implements AccountService {

    private static final String TAG = "ClientAccount";
    /**
     * Preference keys for the per-account flags; each is read with a default of false, so an
     * absent key means the state is off.
     */
    private static final String BATTERY_LOW = "battery_low";
    private static final String PAUSED = "paused";
    private static final String IS_QUIET_TIME = "is_quiet_time";
    /**
     * Set to the current time in the same commit that turns PAUSED on; resuming does not clear it.
     */
    private static final String PAUSED_SINCE = "paused_since";
    private static final String ROAMING = "roaming";
    private static final String SYNCING_EMAIL = "syncing_email";

    private final int accountId;
    private final Context context;
    private IndexCallback listener;
    private final AccountApi requestQueue;
    private final Z7Preferences prefs;
    private final ConfigStore dataStore;
    private EmailFeatures emailFeatures;
    private ImFeatures imFeatures;
    private final QuietTimeWindow schedule;
    private Z7FeatureGate featureGate;
    private AutoSyncSettings syncSettings;
    private AutoSyncStrategyFactory autoSyncFactory;
    private AutoSyncStrategy autoSync;
    /**
     * Package-visible so PreferenceListener can read the quiet-time roaming and low-power
     * settings; it reads the same store as the schedule.
     */
    final QuietTimeSettings networkConditions;

    ClientAccount(int accountId, Context context, ServiceManager factory, IndexCallback listener) {
        this.accountId = accountId;
        this.context = context;
        requestQueue = factory.getSession(accountId);
        prefs = PreferencesProvider.forAccount(context, accountId);
        dataStore = new PreferenceStore(prefs);
        QuietTimeSettingsImpl conditions = new QuietTimeSettingsImpl(dataStore);
        // A change to the quiet-time settings makes the factory's quiet-time handler recompute
        // quiet times.
        conditions.addListener(new EngineCallback(this, factory));
        schedule = new QuietTimeWindow(conditions);
        networkConditions = new QuietTimeSettings(dataStore);
        prefs.registerOnSharedPreferenceChangeListener(new PreferenceListener(this, conditions, context));
        this.listener = listener;
        syncSettings = new AutoSyncPreferences(dataStore);
        autoSyncFactory = factory.getCallbackSet();
        // createStrategy may give null; the enable and disable helpers then do nothing, and the
        // logged mode is MANUAL.
        autoSync = autoSyncFactory.createStrategy(accountId, syncSettings);
        // Clears the syncing-email flag on every construction; listener is already set, so it is
        // told only if the stored flag was true.
        toggleState(SYNCING_EMAIL, false);
    }

    // Low means below 15 percent while not charging.
    boolean isBatteryLow(Context context) {
        boolean batteryLow = false;
        // Registering a null receiver only returns the last sticky battery broadcast, so no
        // receiver stays registered; a null intent means not low.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            // Converts to percent when a scale is reported: level 7 of scale 50 gives 14, which is
            // low unless charging. With no scale, the raw level is compared.
            if (scale > 0) {
                level =  (level * 100) / scale;
            }
            batteryLow = (level < 15) && (status != BatteryManager.BATTERY_STATUS_CHARGING);
        }
        return batteryLow;
    }

    @Override
    public String getToken() {
        AccountRecord account = ClientAccountManager.findAccountRecord(accountId, context);
        // Null when the provider has no matching record for the id.
        return account == null ? null : account.getNameId();
    }

    @Override
    public void relogin(String password) {
        requestQueue.relogin(password);
    }

    @Override
    public void reloginIgnoringCertificate() {
        requestQueue.reloginIgnoringCertificate();
    }

    @Override
    public void renameAccount(String nickname) {
        requestQueue.setUserName(nickname);
    }

    @Override
    public void setNickname(String nickname) {
        // Sends only the nickname; the other parameters go as null.
        updateParameters(nickname, null, null, null, null);
    }

    @Override
    public void setFlags(boolean subscribe, boolean savePassword, boolean signinInvisible) {
        // Notifications are subscribed only when the password is also saved: subscribe true with
        // savePassword false sends false.
        boolean subscribeNotifications = savePassword && subscribe;
        requestQueue.updateParameters(new AccountParameters(subscribeNotifications, savePassword, signinInvisible));
    }

    @Override
    public void updateParameters(String nickname, Integer truncationDays, Integer truncationSize, String autosyncMode, String autosyncInterval) {
        requestQueue.updateParameters(new AccountParameters(nickname, truncationDays, truncationSize, autosyncMode, autosyncInterval));
    }

    public void disableAutoSync(boolean immediately) {
        // The strategy may be null, in which case auto sync stays untouched.
        if (autoSync != null) {
            autoSync.disable(immediately);
        }
    }

    public void enableAutoSync() {
        if (autoSync != null) {
            autoSync.enable();
        }
    }

    @Override
    public boolean isPaused() {
        return prefs.getBoolean(PAUSED, false);
    }

    @Override
    public boolean isQuietTime() {
        return prefs.getBoolean(IS_QUIET_TIME, false);
    }

    @Override
    public boolean isRoaming() {
        return prefs.getBoolean(ROAMING, false);
    }

    @Override
    public boolean isBatteryLow() {
        return prefs.getBoolean(BATTERY_LOW, false);
    }

    @Override
    public void pause() {
        // Reevaluates only when the flag really changed, disabling immediately if sync must stop;
        // pausing twice does nothing the second time.
        if (toggleState(PAUSED, true)) {
            reevaluateAutoSync(true);
        }
    }

    @Override
    public void resume() {
        if (toggleState(PAUSED, false)) {
            reevaluateAutoSync(true);
        }
    }

    @Override
    public void refreshQuietTime() {
        // The quiet-time flag is recomputed from the schedule; auto sync is reevaluated only if
        // the stored flag changed.
        if (updateQuietTime()) {
            reevaluateAutoSync(true);
        }
    }

    @Override
    public Date getNextQuietTimeChange() {
        return schedule.getNextChange();
    }

    @Override
    public Date getQuietTimeStart() {
        return schedule.getQuietStart();
    }

    @Override
    public void setBatteryLow(boolean batteryLow) {
        // updateBatteryLow may refuse the change, in which case auto sync is not reevaluated.
        if (updateBatteryLow(batteryLow)) {
            reevaluateAutoSync(true);
        }
    }

    @Override
    public void setRoaming(boolean roaming) {
        if (updateRoaming(roaming)) {
            reevaluateAutoSync(true);
        }
    }

    /**
     * Enables when canAutoSync holds and otherwise disables, passing disableImmediately through to
     * the strategy.
     */
    @Override
    public void reevaluateAutoSync(boolean disableImmediately) {
        if (canAutoSync()) {
            enableAutoSync();
        }
        else {
            disableAutoSync(disableImmediately);
        }
    }

    private boolean updateRoaming(boolean state) {
        boolean result = false;
        boolean roaming = prefs.getBoolean(ROAMING, false);
        if (roaming != state) {
            // A flag can be set only while the quiet-time roaming setting is on, but it can always
            // be cleared. Stored true and requested false passes even with the setting off. Stored
            // false and requested true with the setting off returns false and writes nothing.
            if (networkConditions.isQuietTimeRoaming() || roaming && !state) {
                result = toggleState(ROAMING, state);
            }
        }
        return result;
    }

    private boolean updateBatteryLow(boolean state) {
        boolean result = false;
        boolean batteryLow = prefs.getBoolean(BATTERY_LOW, false);
        if (batteryLow != state) {
            // Same gating as updateRoaming, using the quiet-time low-power setting.
            if (networkConditions.isQuietTimeLowPower() || batteryLow && !state) {
                result = toggleState(BATTERY_LOW, state);
            }
        }
        return result;
    }

    private boolean updateQuietTime() {
        return toggleState(IS_QUIET_TIME, !schedule.isQuietNow());
    }

    @Override
    public boolean toggleState(String key, boolean value) {
        Z7Logger.fine(TAG, "toggleState for account [" + accountId + "] " + key + " to " + value);
        boolean result = false;
        // Unset keys read as false, so toggling an absent key to false reports no change.
        boolean stored = prefs.getBoolean(key, false);
        if (stored == value) Z7Logger.fine(TAG, "No state update needed");
        else {
            // This local editor shadows the prefs field; this.prefs is the stored preferences.
            PreferenceEditor prefs = this.prefs.newEditor();
            prefs.putBoolean(key, value);
            // The pause time is stored in the same commit as the flag, so both change together.
            if (value && PAUSED.equals(key)) prefs.putLong(PAUSED_SINCE, System.currentTimeMillis());
            prefs.commit();
            // Every real change is reported with the account id; for accounts made by
            // ClientAccountManager, this fans out to its registered listeners.
            if (listener != null) listener.onIndex(accountId);
            result = true;
        }
        return result;
    }

    private boolean canAutoSync() {
        // Auto sync may run only when all four flags are clear; any one of them set blocks it.
        return !isPaused() && !isQuietTime() && !isRoaming() && !isBatteryLow();
    }

    @Override
    public void setSettings(HashMap map) {
        requestQueue.setProperties(map);
    }

    @Override
    public int getAccountId() {
        return accountId;
    }

    @Override
    public boolean isRegistered() {
        boolean registered;
        AccountRecord record = ClientAccountManager.findAccountRecord(accountId, context);
        // Registered only if the record exists and its status is 4.
        if (record != null) registered = record.getStatus() == 4;
        else registered = false;
        return registered;
    }

    @Override
    public Z7FeatureGate getFeatureGate() {
        // Built on first use with the token at that moment, then reused.
        if (featureGate == null) featureGate = new FolderViewPreferences(getToken(), dataStore);
        return featureGate;
    }

    @Override
    public AccountValidator getSupportedFeatures(int type) {
        AccountValidator result = null;
        // Type 256 gives the email features and 283 the IM features, each built once and cached;
        // any other type gives null.
        switch (type) {
            case 256:
                if (emailFeatures == null) emailFeatures = new EmailFeatures(getToken(), dataStore);
                result = emailFeatures;
                break;

            case 283:
                if (imFeatures == null) imFeatures = new ImFeatures(getToken(), dataStore);
                result = imFeatures;
                break;
        }
        return result;
    }

    @Override
    public boolean isActive() {
        boolean active;
        AccountRecord record = ClientAccountManager.findAccountRecord(accountId, context);
        if (record != null) active = record.isActive();
        else active = false;
        return active;
    }

    @Override
    public void updateLogin(String userName, String password) {
        requestQueue.setCredentials(userName, password);
    }

    @Override
    public boolean isSyncing(int type) {
        boolean result;
        // Only type 256 has a stored syncing flag; every other type reports false.
        switch (type) {
            case 256:
                result = prefs.getBoolean(SYNCING_EMAIL, false);
                break;

            default:
                result = false;
        }
        return result;
    }

    @Override
    public void updateAutoSync() {
        // Settings are reloaded first so the new strategy is built from the changed mode or
        // interval.
        syncSettings.reload();
        AutoSyncStrategy newAutoSync = autoSyncFactory.createStrategy(accountId, syncSettings);
        Z7Logger.fine(TAG, "updateAutoSync() " + getAutoSyncMode(autoSync) + " -> " + getAutoSyncMode(newAutoSync));
        // The old strategy is stopped immediately before the field is replaced, since the field is
        // the only handle this class keeps on it.
        if (autoSync != null) {
            autoSync.disable(true);
        }
        autoSync = newAutoSync;
        // The new strategy is enabled only if no flag blocks sync.
        if (autoSync != null && canAutoSync()) {
            enableAutoSync();
        }
    }

    private static SyncMode getAutoSyncMode(AutoSyncStrategy autoSyncManager) {
        SyncMode syncMode = SyncMode.MANUAL;
        if (autoSyncManager != null) {
            syncMode = autoSyncManager.getType();
        }
        return syncMode;
    }

    @Override
    public void selectAccount(int index) {
        requestQueue.setIndex(index);
    }

    @Override
    public AutoSyncSettings getSettings() {
        // Returns the live settings object that updateAutoSync reloads, not a snapshot.
        return syncSettings;
    }
}
