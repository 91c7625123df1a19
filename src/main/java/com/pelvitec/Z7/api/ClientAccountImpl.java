/*
 * Represents one account on the client. It forwards account operations to the per-account remote
 * manager and keeps local state flags (paused, quiet time, roaming, low battery, syncing) as
 * booleans in the account's shared preferences. Every flag change goes through toggleState, which
 * writes only on a real change and then notifies the status listener; callers use its return value
 * to decide whether autosync must be re-evaluated. Autosync runs only while none of the four
 * blocking flags is set, and it is driven by a strategy from the resolver's factory that
 * updateAutoSync replaces. Folder and feature settings are built lazily over the same
 * preference-backed configuration.
 */
package com.pelvitec.Z7.api;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import com.pelvitec.Z7.api.account.AccountStatusChangeListener;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;
import com.pelvitec.Z7.api.account.RemoteAccountManager;
import com.pelvitec.Z7.api.autosync.AutosyncStrategyFactory;
import com.pelvitec.Z7.api.autosync.IAutosyncStrategy;
import com.pelvitec.Z7.api.connection.PushWindow;
import com.pelvitec.Z7.api.connection.PushWindowChangedListener;
import com.pelvitec.Z7.api.connection.PushWindowSettingsImpl;
import com.pelvitec.Z7.common.Z7FolderSettings;
import com.pelvitec.Z7.common.account.AccountParameters;
import com.pelvitec.Z7.common.account.FeatureVerifier;
import com.pelvitec.Z7.common.network.Network;
import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.EmailFeatureSettings;
import com.pelvitec.Z7.common.settings.ImFeatureSettings;
import com.pelvitec.Z7.common.settings.SharedPreferencesConfiguration;
import com.pelvitec.Z7.shared.AutosyncMode;
import com.pelvitec.Z7.shared.AutosyncSettingsImpl;
import com.pelvitec.Z7.shared.BatteryConfiguration;
import com.pelvitec.Z7.shared.FilteredFolderSettings;
import com.pelvitec.Z7.shared.IAutosyncSettings;
import com.pelvitec.Z7.shared.PreferenceConstants;
import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Date;
import java.util.HashMap;

public class ClientAccountImpl implements ClientAccount {
    private static final String TAG = "ClientAccount";

    /**
     * Per-account preference store holding the boolean state flags read by isPaused, isQuiet,
     * isRoaming, isBatteryLow and isSyncingContent.
     */
    private final Z7DBSharedPreferences m_sharedPreferences;

    /**
     * Configuration view over the same preferences, shared by the push window, battery, autosync,
     * folder and feature settings.
     */
    private final Configuration m_configuration;

    private final int mAccountId;

    private final RemoteAccountManager m_remoteAccount;

    private AutosyncStrategyFactory mAutoSyncStrategyFactory;

    /**
     * Can be null when the factory returns no strategy; enableAutosync and disableAutosync then do
     * nothing.
     */
    private IAutosyncStrategy mCurrentAutosyncStrategy;

    /**
     * Refreshed in updateAutoSync before a new strategy is built from it.
     */
    private IAutosyncSettings mAccountAutosyncSettings;

    private final PushWindow m_pushWindow;

    private final BatteryConfiguration m_batteryConfiguration;

    private final Context mContext;

    /**
     * This and the two feature settings fields are built on first use with the account type at
     * that moment, then reused.
     */
    private Z7FolderSettings mFolderSettings;

    private EmailFeatureSettings mEmailFeatureSettings;

    private ImFeatureSettings mImFeatureSettings;

    /**
     * Notified after each stored state change; may be null, in which case changes are only
     * written.
     */
    private AccountStatusChangeListener mStatusListener;

    /**
     * <p>Constructor for ClientAccountImpl.</p>
     *
     * @param accountId a int.
     * @param context a {@link android.content.Context} object.
     * @param resolver a {@link com.pelvitec.Z7.api.ApiResolver} object.
     * @param statusListener a {@link com.pelvitec.Z7.api.account.AccountStatusChangeListener} object.
     */
    ClientAccountImpl(int accountId, final Context context, final ApiResolver resolver,
            AccountStatusChangeListener statusListener) {
        mAccountId = accountId;
        mContext = context;

        // Taken from the resolver's cache, so every account object with this id shares one remote
        // manager.
        m_remoteAccount = resolver.getRemoteAccountManager(accountId);

        m_sharedPreferences = Z7DBSharedPreferenceCache.getAccountSharedPreferences(context, accountId);
        m_configuration = new SharedPreferencesConfiguration(m_sharedPreferences);

        // account's sync configuration
        final PushWindowSettingsImpl pushConfiguration = new PushWindowSettingsImpl(m_configuration);
        // Any push window change asks the quiet-time handler to recompute quiet times and its next
        // alarm.
        pushConfiguration.addPushWindowChangedListener(new PushWindowChangedListener() {
            @Override
            public void onPushWindowChanged() {
                resolver.getQuietTimeHandler().updateQuietTimesAndUpdateNextAlarm();
            }
        });
        m_pushWindow = new PushWindow(pushConfiguration);

        m_batteryConfiguration = new BatteryConfiguration(m_configuration);

        m_sharedPreferences.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Only quiet-time keys are handled; changes to any other key, including the flags
                // this class writes, are ignored here.
                if (PreferenceConstants.EmailAccountPreferences.QUIET_TIME_KEYS.contains(key)) {
                    // quiet times were changed, refresh the cache and take action to quiet or unquiet..
                    pushConfiguration.refreshValues();
                    // Low battery counts only while quiet-on-low-power is enabled, so turning that
                    // option off passes false and clears a stored low-battery flag; the roaming
                    // line below works the same way.
                    setLowBattery(m_batteryConfiguration.isQuietWhenLowPower() && isLowPower(context));
                    setRoaming(m_batteryConfiguration.isQuietWhenRoaming() && Network.isRoaming(context));
                }
            }
        });

        // Set before the toggleState call at the end of the constructor, so that call can already
        // notify the listener.
        mStatusListener = statusListener;

        mAccountAutosyncSettings = new AutosyncSettingsImpl(m_configuration);

        mAutoSyncStrategyFactory = resolver.getAutosyncStrategyFactory();
        mCurrentAutosyncStrategy = mAutoSyncStrategyFactory.createAutosyncStrategy(accountId,
                mAccountAutosyncSettings);

        // Clears any syncing flag left in preferences so a new account object never starts as
        // syncing; if the flag was set, the listener is notified.
        toggleState("syncing_email", false);
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        // Null when the account manager has no adapter for this id.
        ClientAccountAdapter adapter = ClientAccountManager.getAccountAdapter(mAccountId, mContext);
        return adapter == null ? null : adapter.getIspName();
    }

    private boolean isLowPower(Context context) {
        boolean isLow = false;
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without subscribing; it is null if none is available.
        Intent batteryInfo = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryInfo != null) {
            int status = batteryInfo.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            int level = batteryInfo.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryInfo.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

            // convert the level to a percentage of the scale
            if (scale > 0) {
                // Example: level 7 with scale 50 becomes 14 percent. When scale is zero or
                // missing, the raw level is used unchanged.
                level = level * 100 / scale;
            }
            // Below 15 percent and not charging counts as low, so 14 percent while charging is not
            // low. Missing extras give level 0 and status 0, which counts as low.
            isLow = ((level < 15) && (status != BatteryManager.BATTERY_STATUS_CHARGING));
        }
        return isLow;
    }

    /** {@inheritDoc} */
    @Override
    public void login(String pwd) {
        m_remoteAccount.login(pwd);
    }

    /** {@inheritDoc} */
    @Override
    public void relogin() {
        m_remoteAccount.relogin();
    }

    /** {@inheritDoc} */
    @Override
    public void savePassword(String password) {
        m_remoteAccount.savePassword(password);
    }

    /** {@inheritDoc} */
    @Override
    public void setNickname(String nickname) {
        // Only the nickname is set; the other four parameters are passed as null.
        setParameters(nickname, null, null, null, null);
    }

    /** {@inheritDoc} */
    @Override
    public void setSaveLoginAndPassword(boolean autoLogin, boolean savePassword, boolean signinInvisible) {
        // Auto-login is stored only together with the password: autoLogin true with savePassword
        // false sends false.
        boolean saveAutoLogin = savePassword && autoLogin;
        m_remoteAccount.setParameters(new AccountParameters(Boolean.valueOf(saveAutoLogin), Boolean.valueOf(savePassword),
                Boolean.valueOf(signinInvisible)));
    }

    /** {@inheritDoc} */
    @Override
    public void setParameters(String nickname, Integer emailDays, Integer truncateSize, String autosyncMode, String autosyncInterval) {
        m_remoteAccount.setParameters(new AccountParameters(nickname, emailDays, truncateSize, autosyncMode, autosyncInterval));
    }

    /** {@inheritDoc} */
    @Override
    public void remove() {
        m_remoteAccount.remove();
    }

    /** {@inheritDoc} */
    @Override
    public void disableAutosync(boolean disconnectImmediately) {
        if (mCurrentAutosyncStrategy != null) {
            mCurrentAutosyncStrategy.disableAutosync(disconnectImmediately);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void enableAutosync() {
        if (mCurrentAutosyncStrategy != null) {
            mCurrentAutosyncStrategy.enableAutosync();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void getStatusDetails() {
    }

    /** {@inheritDoc} */
    @Override
    public boolean isPaused() {
        return m_sharedPreferences.getBoolean("paused", false);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isQuiet() {
        return m_sharedPreferences.getBoolean("is_quiet_time", false);
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public boolean isRoaming() {
        return m_sharedPreferences.getBoolean("roaming", false);
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public boolean isBatteryLow() {
        return m_sharedPreferences.getBoolean("battery_low", false);
    }

    /** {@inheritDoc} */
    @Override
    public void pause() {
        // Autosync is re-evaluated only when the flag actually flipped, so pausing an already
        // paused account does nothing.
        if (toggleState("paused", true)) {
            enableOrDisableAutosyncBasedOnState(true);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void resume() {
        if (toggleState("paused", false)) {
            enableOrDisableAutosyncBasedOnState(true);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void updateQuietTime() {
        // calculate the current quietTime state.
        if (setQuietTimeState()) {
            // Runs only when the quiet-time flag flipped.
            enableOrDisableAutosyncBasedOnState(true);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Date getNextQuietTimeChange() {
        return m_pushWindow.getNextPushTimeChange();
    }

    /** {@inheritDoc} */
    @Override
    public Date getNextPushTime() {
        return m_pushWindow.getNextPushTime();
    }

    /** {@inheritDoc} */
    @Override
    public void setLowBattery(boolean isLowBattery) {
        if (setLowBatteryState(isLowBattery)) {
            enableOrDisableAutosyncBasedOnState(/* disconnectImmediately */true);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setRoaming(boolean isRoaming) {
        if (setRoamingState(isRoaming)) {
            enableOrDisableAutosyncBasedOnState(/* disconnectImmediately */true);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void enableOrDisableAutosyncBasedOnState(boolean isImmediate) {
        // Any one of paused, quiet, roaming or low battery keeps autosync off; only when all four
        // are false is it enabled.
        if (shouldAutosyncBeEnabled()) {
            enableAutosync();
        } else {
            disableAutosync(isImmediate);
        }
    }

    private boolean setRoamingState(boolean isRoaming) {
        boolean isAccountRoaming = m_sharedPreferences.getBoolean("roaming", false);
        // Only change the state if this is a new event e.g.
        // we're not home and were previously at home. If
        // so, change the state if we're pausing
        // during roaming or we were previously roaming.

        if (isAccountRoaming != isRoaming
                && (m_batteryConfiguration.isQuietWhenRoaming() || (isAccountRoaming && !isRoaming))) {
            // Example: with stored false and new value true, the flag changes only if the account
            // goes quiet when roaming; with stored true and new value false, it is always cleared,
            // so turning the option off cannot leave the account stuck as roaming. An unchanged
            // value returns false.
            return toggleState("roaming", isRoaming);
        }
        return false;
    }

    private boolean setLowBatteryState(boolean isLowBattery) {
        boolean isAccountInLowBattery = m_sharedPreferences.getBoolean("battery_low", false);
        if (isAccountInLowBattery != isLowBattery
                && (m_batteryConfiguration.isQuietWhenLowPower() || (isAccountInLowBattery && !isLowBattery))) {
            // Same rule as for roaming, applied to the battery_low flag.
            return toggleState("battery_low", isLowBattery);
        }
        return false;
    }

    /**
     * Set quietTimeState
     * 
     * @return a <code>boolean</code> depending on if we changed the quiet time state
     */
    private boolean setQuietTimeState() {
        // Quiet while the push window says push should not be active; returns true only if the
        // stored flag changed.
        return toggleState("is_quiet_time", !m_pushWindow.shouldPushBeActive());
    }

    /** {@inheritDoc} */
    @Override
    public boolean toggleState(String toggleKey, boolean state) {
        Z7Logger.d(TAG, "toggleState for account [" + mAccountId + "] " + toggleKey + " to " + state);
        // A missing key reads as false, so setting a flag that was never stored to false is a
        // no-op that returns false.
        boolean currentState = m_sharedPreferences.getBoolean(toggleKey, false);
        if (currentState == state){
            Z7Logger.d(TAG, "No state update needed");
            // no state update
            return false;
        }

        Z7DBPrefsEditor editor = m_sharedPreferences.edit();
        editor.putBoolean(toggleKey, state);
        if (state && (toggleKey == "paused")) {
            // if we're pausing, store the time
            editor.putLong("paused_since", System.currentTimeMillis());
        }
        // The change is committed before the listener runs, so the listener reads the new value.
        editor.commit();
        if (mStatusListener != null) {
            mStatusListener.accountStatusChanged(mAccountId);
        }
        return true;
    }

    /**
     * Returns whether or not the current account state allows for or prohibits sync
     * 
     * @return true, if none of the quiet time, pause, low battery or roaming states is set
     */
    private boolean shouldAutosyncBeEnabled() {
        return !(isPaused() || isQuiet() || isRoaming() || isBatteryLow());
    }

    /** {@inheritDoc} */
    @Override
    public void updateSettings(HashMap<String, Object> changedSettings) {
        m_remoteAccount.updateSettings(changedSettings);
    }

    /** {@inheritDoc} */
    @Override
    public int getId() {
        return mAccountId;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isReloginRequired() {
        ClientAccountAdapter adapter = ClientAccountManager.getAccountAdapter(mAccountId, mContext);
        // True only when an adapter exists and its status equals 4; with no adapter this returns
        // false.
        return adapter != null ? adapter.getStatus() == 4 : false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isRemoving() {
        ClientAccountAdapter adapter = ClientAccountManager.getAccountAdapter(mAccountId, mContext);
        // Same lookup as isReloginRequired, matched against status 5.
        return adapter != null ? adapter.getStatus() == 5 : false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isExpired() {
        ClientAccountAdapter adapter = ClientAccountManager.getAccountAdapter(mAccountId, mContext);
        // Same lookup again, matched against status 6.
        return adapter != null ? adapter.getStatus() == 6 : false;
    }

    /** {@inheritDoc} */
    @Override
    public Z7FolderSettings getFolderSyncSettings() {
        if (mFolderSettings == null) {
            // Built once on the first call with the type known then; later calls return the same
            // object even if the type changes.
            mFolderSettings = new FilteredFolderSettings(getType(), m_configuration);
        }
        return mFolderSettings;
    }

    /** {@inheritDoc} */
    @Override
    public FeatureVerifier getFeatureVerifier(int contentId) {
        FeatureVerifier verifier = null;
        // Content id 256 yields the email feature settings and 283 the IM feature settings, each
        // built once; any other id returns null.
        switch (contentId) {
        case 256:
            if (mEmailFeatureSettings == null) {
                mEmailFeatureSettings = new EmailFeatureSettings(getType(), m_configuration);
            }
            verifier = mEmailFeatureSettings;
            break;
        case 283:
            if (mImFeatureSettings == null) {
                mImFeatureSettings = new ImFeatureSettings(getType(), m_configuration);
            }
            verifier = mImFeatureSettings;
            break;
        }
        return verifier;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isOnline() {
        ClientAccountAdapter adapter = ClientAccountManager.getAccountAdapter(mAccountId, mContext);
        return adapter != null ? adapter.isOnline() : false;
    }

    /** {@inheritDoc} */
    @Override
    public void pairWithAccountManager(String name, String type) {
        m_remoteAccount.pairWithAccountManager(name, type);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSyncingContent(int contentId) {
        boolean isSyncing = false;
        switch (contentId) {
        // Only content id 256 has a flag, which the account events handler sets on content update
        // start and clears on completion or timeout; every other id reports false.
        case 256:
            isSyncing = m_sharedPreferences.getBoolean("syncing_email", false);
        }
        return isSyncing;
    }

    /**
     * Updates current autosync strategy
     */
    @Override
    public void updateAutoSync() {
        // Settings are reloaded first so the new strategy is built from current values.
        mAccountAutosyncSettings.refresh();

        IAutosyncStrategy newAutosyncStrategy = mAutoSyncStrategyFactory.createAutosyncStrategy(mAccountId,
                mAccountAutosyncSettings);

        Z7Logger.d(TAG, "updateAutoSync() " + safeGetAutosyncMode(mCurrentAutosyncStrategy) + " -> "
                + safeGetAutosyncMode(newAutosyncStrategy));

        if (mCurrentAutosyncStrategy != null) {
            // The old strategy is disabled immediately before it is replaced, even if the new one
            // has the same mode.
            mCurrentAutosyncStrategy.disableAutosync(true);
        }
        mCurrentAutosyncStrategy = newAutosyncStrategy;
        // The new strategy starts only if no blocking state is set; otherwise it stays off until a
        // later state change re-evaluates autosync.
        if (mCurrentAutosyncStrategy != null && shouldAutosyncBeEnabled()) {
            enableAutosync();
        }

    }

    private static AutosyncMode safeGetAutosyncMode(IAutosyncStrategy strategy) {
        // A null strategy is logged as manual mode.
        return (strategy != null) ? strategy.getAutosyncMode() : AutosyncMode.MANUAL;
    }

    /**{@inheritDoc} */
    @Override
    public void checkContentUpdates(int reason) {
        m_remoteAccount.checkContentUpdates(reason);
    }

    @Override
    public IAutosyncSettings getAutoSyncSettings() {
        return mAccountAutosyncSettings;
    }

}
