/*
 * Keeps one EAS account's persisted state. The account's shared preferences hold the status
 * ladder, sync flags, provisioning policies, email sync settings, email addresses, protocol
 * version and device id. Separate named database stores, reached through getOptionStorage, hold
 * server options and the data behind the key mapper, sync-key store, meeting-request store and
 * folder serializer. Those helpers are created on first request and cached. clearAccountData
 * empties the named stores and drops the cached helpers, so the next getter builds fresh ones.
 * Every setter commits at once.
 */
package com.pelvitec.Z7.service.eas;

import android.content.Context;

import com.pelvitec.Z7.service.eas.dao.AccountStore;
import com.pelvitec.Z7.service.eas.dao.impl.AccountStoreImpl;
import com.pelvitec.Z7.service.eas.entity.FolderSerializer;
import com.pelvitec.Z7.service.eas.keymapping.BaseKeyMapper;
import com.pelvitec.Z7.service.eas.keymap.PrefKeyStore;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.Z7.service.eas.keymap.KeyStore;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.activesync.model.provision.PolicySet;
import com.pelvitec.eas.protocol.provision.ProvisionData;
import com.pelvitec.eas.protocol.sync.EmailBodyContentType;
import com.pelvitec.eas.protocol.sync.SyncProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

public class EASAccountPreferences {

    /**
     * Statuses are ordered and checked with >=, so a higher status implies the lower ones. For
     * example, PROVISIONED (3) makes isAccountValidated and isAccountPoliciesDownloaded both true.
     */
    public static final int ACCOUNT_STATUS_INITIAL                  = 0;
    public static final int ACCOUNT_STATUS_VALIDATED                = 1;
    public static final int ACCOUNT_STATUS_POLICIES_DOWNLOADED      = 2;
    public static final int ACCOUNT_STATUS_PROVISIONED              = 3;

    /**
     * These strings are persisted store names or keys. Renaming any of them leaves data already
     * stored under the old name unreachable.
     */
    private static final String EAS_ACCOUNT_OPTIONS                 = "EAS-ACCOUNT-OPTIONS";
    
    private static final String EAS_OPTIONS_PREFIX                  = "EasOptions-";
    private static final String EAS_KEY_MAP_PREFIX                  = "EasKeyMap-";
    private static final String EAS_SYNC_KEY_MAP_PREFIX            = "EasSyncKeyMap-";
    private static final String EAS_MEETING_REQUEST_MAP_PREFIX     = "EasMeetingRequests-";
    private static final String EAS_FOLDER_SERIALIZER_PREFIX        = "EasFolders-";
    private static final String EAS_GUI_FEEDBACK_COUNTER_PREFIX     = "EasGuiFeedbackCounter-";
    private static final String EAS_EMAIL_ADDRESSES                 = "email_addresses";
    private static final String EAS_PROTOCOL_VERSION                = "EasProtocolVersion";
    private static final String EAS_DEVICE_ID                       = "EasDEviceId";
    
    private static final String EAS_ACCOUNT_STATUS                  = "eas_account_status";
    private static final String EAS_INITIAL_1DAY_SYNC_DONE          = "eas_1day_sync_done";
    private static final String EAS_IAS_ENABLED                     = "eas_ias_enabled";
    
    
    /**
     * Provisioning values live in the main account preferences, not in a named store, so
     * clearAccountData leaves them in place.
     */
    private static final String EAS_ACCOUNT_POLICY_KEY				            = "eas_policy_key";
    private static final String EAS_ACCOUNT_POLICIES_MIN_PASSWORD_LENGTH		= "EasPolicy-MPL";
    private static final String EAS_ACCOUNT_POLICIES_PASSWORD_MODE              = "EasPolicy-PM";
    private static final String EAS_ACCOUNT_POLICIES_REMOTE_WIPE                = "EasPolicy-RW";
    private static final String EAS_ACCOUNT_POLICIES_MAX_PASSWORD_FAILS         = "EasPolicy-MPF";
    private static final String EAS_ACCOUNT_POLICIES_MAX_SCREEN_LOCK_TIME       = "EasPolicy-MSLT";    

    private final EASAccount     mAccount;
    private final int            mAccountId;
    private final Context        mContext;
    /**
     * Scoped to this account through its account id and client id, both taken from the account at
     * construction.
     */
    private Z7Preferences mPreferences;
    
    /**
     * Helpers cached after first use and reset to null by clearAccountData.
     */
    private KeyMapper            mKeyMapper;
    private KeyStore        mSyncKeyMapper;
    private AccountStore mMeetingRequestMapper;
    private FolderSerializer     mFolderSerializer;
    
    /**
     * Counter ids are appended to EAS_GUI_FEEDBACK_COUNTER_PREFIX to form keys, for example
     * "EasGuiFeedbackCounter-1".
     */
    public static final byte GUI_FEEDBACK_COUNTER_ACTIVATE_ADMIN       = 1;
    public static final byte GUI_FEEDBACK_COUNTER_PASSWORD_FORM         = 2;
    
    public EASAccountPreferences(Context aContext, EASAccount aAccount) {
        mAccount = aAccount;
        mAccountId = aAccount.getAccountId();
        mContext = aContext;
        mPreferences = PreferencesFactory.getAccountSharedPreferences(aContext,
                aAccount.getAccountId(), aAccount.getClientId());
    }

    public void initDefaultSettings() {
    	PreferenceEditor preferencesEditor = mPreferences.edit();
    	// Writes only this one flag. Callers must invoke it explicitly, because the constructor
    	// sets no defaults.
    	preferencesEditor.putBoolean("original_message_not_editable", true).commit();
    }
    
    public boolean isAccountValidated() {
        return getAccountStatus() >= ACCOUNT_STATUS_VALIDATED;
    }

    public boolean isAccountPoliciesDownloaded() {
        return (getAccountStatus() >= ACCOUNT_STATUS_POLICIES_DOWNLOADED);
    }

    public boolean isAccountProvisioned() {
        return (getAccountStatus() >= ACCOUNT_STATUS_PROVISIONED);
    }

    public int getAccountStatus() {
        // Returns INITIAL when no status has been stored.
        return mPreferences.getInt(EAS_ACCOUNT_STATUS, ACCOUNT_STATUS_INITIAL);
    }

    public void setAccountStatus(int aAccountStatus) {
        mPreferences.edit().putInt(EAS_ACCOUNT_STATUS, aAccountStatus).commit();
    }

    public boolean isInitial1DaySyncDone() {
    	return mPreferences.getBoolean(EAS_INITIAL_1DAY_SYNC_DONE, false);
    }
    
    public void setInitial1DaySyncDone() {
    	mPreferences.edit().putBoolean(EAS_INITIAL_1DAY_SYNC_DONE, true).commit();
    }
    
    public boolean isIASenabled() {
        return mPreferences.getBoolean(EAS_IAS_ENABLED, false);
    }

    public void setIASEnabled(boolean aEnabled) {
    	mPreferences.edit().putBoolean(EAS_IAS_ENABLED, aEnabled).commit();
    }

    public void setAccountOptions(Map<String, String> aOptions) {
        PreferenceEditor easOptionsEditor = getOptionStorage(EAS_ACCOUNT_OPTIONS).edit();
        // Clearing first makes the new map replace the old options rather than merge with them. A
        // null or empty map leaves the store empty.
        easOptionsEditor.clear();
        if (aOptions==null || aOptions.isEmpty()) {
            easOptionsEditor.commit();
            return;
        }
        Iterator<Entry<String,String>> it = aOptions.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, String> entry = it.next();
            easOptionsEditor.putString(entry.getKey(), entry.getValue());
        }
        easOptionsEditor.commit();
    }

    public String getSupportedCommands() {
        Z7Preferences easOptionsStorage = getOptionStorage(EAS_ACCOUNT_OPTIONS);
        // Returns "" when options were never stored or lack this entry.
        return easOptionsStorage.getString("MS-ASProtocolCommands", "");
    }
    
    public void setAccountPolicies(ProvisionData aAccountPolicies) {
        PreferenceEditor preferences = mPreferences.edit();
        // A null argument removes the policy key and every stored policy value. A non-null
        // argument with no PolicySet updates only the policy key and leaves earlier policy values
        // as they were.
        if (aAccountPolicies == null) {
            preferences
                    .remove(EAS_ACCOUNT_POLICY_KEY)
                    .remove(EAS_ACCOUNT_POLICIES_MAX_PASSWORD_FAILS)
                    .remove(EAS_ACCOUNT_POLICIES_MIN_PASSWORD_LENGTH)
                    .remove(EAS_ACCOUNT_POLICIES_MAX_SCREEN_LOCK_TIME)
                    .remove(EAS_ACCOUNT_POLICIES_PASSWORD_MODE)
                    .remove(EAS_ACCOUNT_POLICIES_REMOTE_WIPE);
        } else {
            String policyKey = aAccountPolicies.getPolicyKey();
            if (policyKey == null) {
                preferences.remove(EAS_ACCOUNT_POLICY_KEY);
            } else {
                preferences.putString(EAS_ACCOUNT_POLICY_KEY, policyKey);
            }
            PolicySet policySet = aAccountPolicies.getPolicySet();
            if (policySet != null) {
                preferences.putInt(EAS_ACCOUNT_POLICIES_MAX_PASSWORD_FAILS, policySet.getMaxPasswordFails());
                preferences.putInt(EAS_ACCOUNT_POLICIES_MIN_PASSWORD_LENGTH, policySet.getMinPasswordLength());
                preferences.putInt(EAS_ACCOUNT_POLICIES_MAX_SCREEN_LOCK_TIME, policySet.getMaxScreenLockTime());
                preferences.putInt(EAS_ACCOUNT_POLICIES_PASSWORD_MODE, policySet.getPasswordMode());
                preferences.putBoolean(EAS_ACCOUNT_POLICIES_REMOTE_WIPE, policySet.isRequireRemoteWipe());
            }
        }
        // Every change above is applied in one commit.
        preferences.commit();
    }

    public ProvisionData getAccountPolicies() {
        boolean remoteWipe = mPreferences.getBoolean(EAS_ACCOUNT_POLICIES_REMOTE_WIPE, false);
        ProvisionData data = null;

        // Policies exist when a policy key is stored or remote wipe is set, otherwise null is
        // returned. With remote wipe but no key, the policy key reads as "0", and any missing
        // value takes the default shown.
        if (mPreferences.contains(EAS_ACCOUNT_POLICY_KEY) || remoteWipe) {
            data = new ProvisionData();
            data.setPolicyKey(mPreferences.getString(EAS_ACCOUNT_POLICY_KEY, "0"));

            int maxPasswordFails = mPreferences.getInt(EAS_ACCOUNT_POLICIES_MAX_PASSWORD_FAILS, 1);
            int minPasswordLength = mPreferences.getInt(EAS_ACCOUNT_POLICIES_MIN_PASSWORD_LENGTH, 3);
            int maxScreenLockTime = mPreferences.getInt(EAS_ACCOUNT_POLICIES_MAX_SCREEN_LOCK_TIME, 100);
            int passwordMode = mPreferences.getInt(EAS_ACCOUNT_POLICIES_PASSWORD_MODE, 0);

            // The constructor takes minimum length, mode, max fails, lock time, then wipe, which
            // is not the order the values are read in; keep arguments matched to the constructor.
            PolicySet policySet = new PolicySet(
                    minPasswordLength, passwordMode, maxPasswordFails, maxScreenLockTime, remoteWipe);
            data.setPolicySet(policySet);
        }

        return data;
    }

    public SyncProperties getEmailSyncProperties() {
        // stored in kilobytes
        String stringTruncationSize = mPreferences.getString("pref_trunc_size", "10");
        // The stored value is in kilobytes, so "10" gives 10 * 1024 = 10240. A value that cannot
        // be parsed gives 0.
        int truncationSize = convertToInt(stringTruncationSize, 0);
        truncationSize *= 1024;

        // The key is spelled "pref_truc_time" and must match whatever writes it. The default is 7.
        String stringTruncationDays = mPreferences.getString("pref_truc_time", "7");
        int truncationDays = convertToInt(stringTruncationDays, 0);

        SyncProperties prop = new SyncProperties(truncationDays,truncationSize);

        boolean isFormatHTML = "text/html".equals(mPreferences.getString("pref_email_format", "text/html")) ? true : false;
        // HTML format overrides the truncation size with 100 KB (102400) whatever the size
        // preference says.
        if(isFormatHTML) {
            prop.setTruncationSize(1024*100);
        }
        
        // For HTML, accounts where isHotmail() is true request MIME bodies and other accounts
        // request HTML. Plain text requests TEXT for both.
        if(mAccount.isHotmail()) {
            prop.setContentType(isFormatHTML ? EmailBodyContentType.MIME : EmailBodyContentType.TEXT);
        } else {
            prop.setContentType(isFormatHTML ? EmailBodyContentType.HTML : EmailBodyContentType.TEXT);
        }
        return prop;
    }

    private int convertToInt(String aString, int defValue) {
        int result = defValue;
        try {
            // Integer.valueOf throws NumberFormatException for null as well as for non-numeric
            // text, so both return defValue.
            result = Integer.valueOf(aString);
        } catch (NumberFormatException e) {
            // ignore
        }
        return result;
    }

    public KeyMapper getKeyMapper() {
        if (mKeyMapper == null) {
            mKeyMapper = new BaseKeyMapper(mAccount);
        }
        return mKeyMapper;
    }

    public KeyStore getSyncKeyMapper() {
        if (mSyncKeyMapper == null) {
            // Sync keys live in their own named store, so clearing that store resets them.
            mSyncKeyMapper = new PrefKeyStore(getOptionStorage(EAS_SYNC_KEY_MAP_PREFIX));
        }
        return mSyncKeyMapper;
    }
    
    public AccountStore getMeetingRequestMapper() {
        if (mMeetingRequestMapper == null) {
            mMeetingRequestMapper = new AccountStoreImpl (getOptionStorage(EAS_MEETING_REQUEST_MAP_PREFIX));
        }
        return mMeetingRequestMapper;
    }
    
    private Z7Preferences getOptionStorage(String aName) {
    	return PreferencesFactory.getDBPrefencesInstance(mContext, mAccountId, aName);
    }

    public FolderSerializer getFolderSerializer() {
        if (mFolderSerializer == null) {
            mFolderSerializer = new FolderSerializer(getOptionStorage(EAS_FOLDER_SERIALIZER_PREFIX), getKeyMapper(), mAccount);
        }
        return mFolderSerializer;
    }
    
    /**
     * Empties the five named stores, then calls removeAll on the key mapper and sync-key store,
     * creating them first if they were never built. It then nulls all four cached helpers so later
     * getters rebuild them over the emptied stores. The main account preferences, such as status,
     * policies and addresses, are not touched.
     */
    public void clearAccountData() {
        getOptionStorage(EAS_OPTIONS_PREFIX).edit().clear().commit();
        getOptionStorage(EAS_KEY_MAP_PREFIX).edit().clear().commit();
        getOptionStorage(EAS_SYNC_KEY_MAP_PREFIX).edit().clear().commit();
        getOptionStorage(EAS_FOLDER_SERIALIZER_PREFIX).edit().clear().commit();
        getOptionStorage(EAS_MEETING_REQUEST_MAP_PREFIX).edit().clear().commit();
        
        getKeyMapper().removeAll();
        getSyncKeyMapper().removeAll();
        
        mKeyMapper = null;
        mSyncKeyMapper = null;
        mMeetingRequestMapper = null;
        mFolderSerializer = null;
    }

    public void increaseEasPoliciesGuiFeedbackCounter(byte aCounterId) {
        String key = EAS_GUI_FEEDBACK_COUNTER_PREFIX+ aCounterId;
        PreferenceEditor preferences = mPreferences.edit();
        // Reads then writes without locking. The default 0 means the first call stores 1.
        int counter = mPreferences.getInt(key, 0);
        preferences.putInt(key, counter + 1);
        preferences.commit();
    }
    
    public int getEasPoliciesGuiFeedbackCounter(byte aCounterId) {
        return mPreferences.getInt(EAS_GUI_FEEDBACK_COUNTER_PREFIX + aCounterId, 0); 
    }
    
    public void clearEasPoliciesGuiFeedbackCounters() {
        PreferenceEditor preferences = mPreferences.edit();
        // Only the two known counter ids are removed. A counter stored under any other id is kept.
        preferences.remove(EAS_GUI_FEEDBACK_COUNTER_PREFIX + GUI_FEEDBACK_COUNTER_ACTIVATE_ADMIN);
        preferences.remove(EAS_GUI_FEEDBACK_COUNTER_PREFIX + GUI_FEEDBACK_COUNTER_PASSWORD_FORM);
        preferences.commit();
    }
    
    /**
     * Each address is followed by ';', so ["a@x", "b@y"] is stored as "a@x;b@y;". Addresses must
     * not contain ';', or they split apart on read.
     */
    public void setEmailAddresses(List<String> addresses) {
        StringBuilder addressesBuilder = new StringBuilder();
        
        for(String address: addresses) {
            addressesBuilder.append(address).append(';');
        }
        
        mPreferences.edit().putString(EAS_EMAIL_ADDRESSES, addressesBuilder.toString()).commit();
    }
    
    public List<String> getEmailAddresses() {
        String addresses = mPreferences.getString(EAS_EMAIL_ADDRESSES, "");
        StringTokenizer stokenizer = new StringTokenizer(addresses, ";");
                
        // Stays null when nothing non-empty is stored, so callers get null rather than an empty
        // list. StringTokenizer already skips the empty piece after the trailing ';'.
        List<String> emails = null;
        
        while(stokenizer.hasMoreTokens()) {
            String email = stokenizer.nextToken();
            if(email != null && email.length() > 0) {
                if(emails == null) {
                    emails = new ArrayList<String>();
                }
                emails.add(email);
            }
        }
        
        return emails;
    }

    public void setEasProtocolVersion(String protocolVersion) {
        mPreferences.edit().putString(EAS_PROTOCOL_VERSION, protocolVersion).commit();
    }
    
    public String getEasProtocolVersion() {
        // Reads as "12.0" until a version has been stored.
        return mPreferences.getString(EAS_PROTOCOL_VERSION, "12.0");
    }
    
    public void setEasDeviceId(String easDeviceId) {
        mPreferences.edit().putString(EAS_DEVICE_ID, easDeviceId).commit();
    }
    
    public String getEasDeviceId() {
        // Reads as null until setEasDeviceId has stored a value.
        return mPreferences.getString(EAS_DEVICE_ID, null);
    }
}
