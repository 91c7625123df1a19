/*
 * Keeps one EAS account's settings and sync state in preference stores. A main store opened with
 * the account and source ids holds status, policy, protocol version, device id and counters. Named
 * stores opened by account id hold server options, sync keys, folders and meeting requests. The
 * getters for the key mapper, sync key store, meeting request store and folder store build their
 * objects lazily and cache them on the instance. clearAll wipes the named stores and drops those
 * cached objects, so the next getter call builds new ones. Each setter commits its own editor at
 * once.
 */
package com.pelvitec.mail.service.eas;

import android.content.Context;

import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.calendar.sync.BodyType;
import com.pelvitec.calendar.sync.SyncProperties;
import com.pelvitec.eas.protocol.provision.ProvisionData;
import com.pelvitec.activesync.model.provision.PolicySet;
import com.pelvitec.Z7.service.eas.dao.AccountStore;
import com.pelvitec.Z7.service.eas.dao.impl.AccountStoreImpl;
import com.pelvitec.Z7.service.eas.contact.FolderSerializer;
import com.pelvitec.Z7.service.eas.keymap.BaseKeyMapper;
import com.pelvitec.Z7.service.eas.keymap.KeyMapper;
import com.pelvitec.Z7.service.eas.keymap.KeyStore;
import com.pelvitec.Z7.service.eas.keymap.PrefKeyStore;

import java.util.Map;

/** stores account specific configuration */
public class AccountPreferences {

    private static final String EAS_STATUS = "eas_account_status";
    private static final String EAS_DEVICE_ID = "EasDEviceId";
    private static final String EAS_PROTOCOL_VERSION = "EasProtocolVersion";

    private static final String EAS_1DAY_SYNC_DONE = "eas_1day_sync_done";

    private final EasAccount account;

    private final int accountId;
    private final Context context;
    private Z7Preferences preferences;

    /**
     * Created by getItemCache on first use, shared with the folder store, and set back to null by
     * clearAll.
     */
    private KeyMapper contentCache;

    /**
     * Created over the "EasSyncKeyMap-" store on first use; null again after clearAll.
     */
    private KeyStore syncKeyMap;

    private AccountStore meetingRequestStore;

    private FolderSerializer folderStore;

    public AccountPreferences(Context context, EasAccount account) {
        this.account = account;
        this.accountId = account.getAccountId();
        this.context = context;
        this.preferences = PreferencesFactory.getAccountPreferences(context,
                account.getAccountId(), account.getSourceId());
    }

    public void markOriginalMessageNotEditable() {
        this.preferences.newEditor()
                .putBoolean("original_message_not_editable", true).commit();
    }

    public boolean isActive() {
        // A status of 0 (the default when none was stored) or any negative value counts as
        // inactive; 1 and above counts as active.
        return getAccountStatus() >= 1;
    }

    public int getAccountStatus() {
        return this.preferences.getInt(EAS_STATUS, 0);
    }

    public void setAccountStatus(int status) {
        this.preferences.newEditor().putInt(EAS_STATUS, status).commit();
    }

    public boolean isOneDaySyncDone() {
        return this.preferences.getBoolean(EAS_1DAY_SYNC_DONE, false);
    }

    public void markOneDaySyncDone() {
        this.preferences.newEditor().putBoolean(EAS_1DAY_SYNC_DONE, true)
                .commit();
    }

    public boolean isIasEnabled() {
        return this.preferences.getBoolean("eas_ias_enabled", false);
    }

    public void setIasEnabled(boolean ias) {
        this.preferences.newEditor().putBoolean("eas_ias_enabled", ias)
                .commit();
    }

    public void saveAccountOptions(Map<String, String> options) {
        PreferenceEditor editor = openPrefs("EAS-ACCOUNT-OPTIONS")
                .newEditor();
        // Clearing first makes the map the store's whole content: options missing from the map are
        // dropped, and a null or empty map leaves the store empty after commit.
        editor.clear();
        if (options != null)
            if (!options.isEmpty())
                for (Map.Entry<String, String> entry : options
                        .entrySet())
                    editor.putString((String) entry.getKey(),
                            (String) entry.getValue());
        editor.commit();
    }

    public String getProtocolCommands() {
        // Reads from the options store that saveAccountOptions writes; returns an empty string
        // when this option was never saved.
        return openPrefs("EAS-ACCOUNT-OPTIONS").getString(
                "MS-ASProtocolCommands", "");
    }

    public void savePolicy(ProvisionData policy) {
        PreferenceEditor editor = this.preferences.newEditor();
        // A null policy removes the key and all five values, so a later loadPolicy returns null.
        if (policy == null) {
            editor.remove("eas_policy_key");
            editor.remove("EasPolicy-MPF");
            editor.remove("EasPolicy-MPL");
            editor.remove("EasPolicy-MSLT");
            editor.remove("EasPolicy-PM");
            editor.remove("EasPolicy-RW");
        } else {
            String key = policy.getKey();
            // A null key is removed rather than stored; loadPolicy then defaults it to "0" if the
            // remote wipe flag still keeps the policy.
            if (key == null) {
                editor.remove("eas_policy_key");
            } else {
                editor.putString("eas_policy_key", key);
            }
            PolicySet values = policy.getValues();
            // With no values, only the key changes and any policy values saved earlier stay in the
            // store.
            if (values != null) {
                editor.putInt("EasPolicy-MPF",
                        values.getMaxPasswordFails());
                editor.putInt("EasPolicy-MPL",
                        values.getMinPasswordLength());
                editor.putInt("EasPolicy-MSLT",
                        values.getMaxScreenLockTime());
                editor.putInt("EasPolicy-PM",
                        values.getPasswordMode());
                editor.putBoolean("EasPolicy-RW",
                        values.isRemoteWipe());
            }
        }
        editor.commit();
    }

    public ProvisionData loadPolicy() {
        boolean remoteWipe = this.preferences.getBoolean("EasPolicy-RW",
                false);

        ProvisionData policy = null;

        // A policy is rebuilt only when a key was saved or remote wipe is set; otherwise null is
        // returned.
        if ((this.preferences.contains("eas_policy_key")) || (remoteWipe)) {
            policy = new ProvisionData();
            policy.setKey(this.preferences.getString("eas_policy_key",
                    "0"));

            // Missing values fall back to defaults: 1 failure, length 3, lock time 100 and
            // password mode 0.
            int maxFailures = this.preferences.getInt("EasPolicy-MPF",
                    1);
            int minPasswordLength = this.preferences.getInt(
                    "EasPolicy-MPL", 3);
            int maxScreenLockTime = this.preferences.getInt(
                    "EasPolicy-MSLT", 100);

            int passwordMode = this.preferences.getInt("EasPolicy-PM", 0);
            // PolicySet takes its arguments in a different order from the stored keys: length,
            // mode, failures, lock time, then wipe.
            policy.setValues(new PolicySet(minPasswordLength,
                    passwordMode, maxFailures, maxScreenLockTime,
                    remoteWipe));
        }

        return policy;
    }

    public SyncProperties getTruncationSettings() {
        // The size is stored as a string in kilobytes, so the default "10" gives 10 * 1024 = 10240
        // bytes; a value that does not parse gives 0.
        int maxbodySize = parseIntOrDefault(
                this.preferences.getString("pref_trunc_size", "10"), 0) * 1024;

        // The sync window is read from "pref_truc_time" with default "7"; text that does not parse
        // gives 0.
        int syncdays = parseIntOrDefault(
                this.preferences.getString("pref_truc_time", "7"), 0);

        SyncProperties properties = new SyncProperties(syncdays,
                maxbodySize);

        String textFormat = "text/html";

        // HTML format is assumed when no format was stored, because the default equals the
        // compared value.
        boolean mime = textFormat.equals(this.preferences.getString(
                "pref_email_format", textFormat));

        if (mime) {
            // Only the HTML format gets an explicit truncation size of 102400; text format keeps
            // the size passed to the constructor.
            properties.setTruncationSize(102400);
        }
        // Hotmail servers get MIME for the HTML format and other servers get HTML; text format
        // gives TEXT on both.
        if (this.account.isHotmailServer())
            properties.setContentType(mime ? BodyType.MIME : BodyType.TEXT);
        else {
            properties.setContentType(mime ? BodyType.HTML : BodyType.TEXT);
        }
        return properties;
    }

    private int parseIntOrDefault(String value, int defaultvalue) {
        int result = defaultvalue;
        try {
            // Integer.valueOf throws NumberFormatException for null, empty or non-numeric text, so
            // each of those yields the default.
            result = Integer.valueOf(value).intValue();
        } catch (NumberFormatException e) {
        }
        return result;
    }

    public KeyMapper getItemCache() {
        if (this.contentCache == null)
            this.contentCache = new BaseKeyMapper(this.account);
        return this.contentCache;
    }

    public KeyStore getSyncKeyMap() {
        // Built once per instance; repeated calls return the same store until clearAll.
        if (this.syncKeyMap == null)
            this.syncKeyMap = new PrefKeyStore(openPrefs("EasSyncKeyMap-"));
        return this.syncKeyMap;
    }

    public AccountStore getMeetingRequestStore() {
        if (this.meetingRequestStore == null)
            this.meetingRequestStore = new AccountStoreImpl(
                    openPrefs("EasMeetingRequests-"));
        return this.meetingRequestStore;
    }

    /**
     * Named stores are keyed by account id only, while the main store also uses the source id.
     */
    private Z7Preferences openPrefs(String name) {
        return PreferencesFactory.getNamedPreferences(this.context,
                this.accountId, name);
    }

    public FolderSerializer getFolderStore() {
        if (this.folderStore == null)
            this.folderStore = new FolderSerializer(
                    openPrefs("EasFolders-"), getItemCache(),
                    this.account);
        return this.folderStore;
    }

    public void clearAll() {
        // Only the named stores are wiped. The main store (status, policy, device id, protocol
        // version) and the "EAS-ACCOUNT-OPTIONS" store are left as they are.
        openPrefs("EasOptions-").newEditor().clear().commit();
        openPrefs("EasKeyMap-").newEditor().clear().commit();
        openPrefs("EasSyncKeyMap-").newEditor().clear().commit();
        openPrefs("EasFolders-").newEditor().clear().commit();
        openPrefs("EasMeetingRequests-").newEditor().clear().commit();

        // If nothing was cached, these getters create fresh objects here, so each still gets its
        // delete call before the references are dropped.
        getItemCache().deleteAll();
        getSyncKeyMap().clearStoredKey();

        // Dropping the cached objects forces the getters to build new ones over the cleared
        // stores.
        this.contentCache = null;
        this.syncKeyMap = null;
        this.meetingRequestStore = null;
        this.folderStore = null;
    }

    public void incrementGuiFeedbackCounter(byte serviceId) {
        // The byte is appended as a decimal number, e.g. serviceId 2 gives
        // "EasGuiFeedbackCounter-2".
        String key = "EasGuiFeedbackCounter-" + serviceId;
        // Reads, adds one and commits; an absent counter counts as 0, so the first call stores 1.
        this.preferences.newEditor()
                .putInt(key, this.preferences.getInt(key, 0) + 1).commit();
    }

    public int getGuiFeedbackCounter(byte serviceId) {
        return this.preferences.getInt("EasGuiFeedbackCounter-"
                + serviceId, 0);
    }

    public void clearGuiFeedbackCounters() {
        PreferenceEditor editor = this.preferences.newEditor();
        // Only the counters for service ids 1 and 2 are removed; counters under other ids stay.
        editor.remove("EasGuiFeedbackCounter-1");
        editor.remove("EasGuiFeedbackCounter-2");
        editor.commit();
    }

    public void setProtocolVersion(String version) {
        this.preferences.newEditor()
                .putString(EAS_PROTOCOL_VERSION, version).commit();
    }

    public String getProtocolVersion() {
        // Falls back to "12.0" when no version was saved.
        return this.preferences.getString(EAS_PROTOCOL_VERSION,
                "12.0");
    }

    public void setDeviceId(String deviceId) {
        this.preferences.newEditor().putString(EAS_DEVICE_ID, deviceId)
                .commit();
    }

    public String getDeviceId() {
        // Null until setDeviceId has been called.
        return this.preferences.getString(EAS_DEVICE_ID, null);
    }
}
