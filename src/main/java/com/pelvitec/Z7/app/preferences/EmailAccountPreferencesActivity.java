/*
 * Builds and runs the settings screen for one mail account: it loads the preference layout, fills
 * each item from the account's stored values, and writes user edits back as recorded changes. The
 * base activity drives the sequence: beforeInitPreferences picks the time format, bindPreferences
 * finds and fills the items, and updateSummaries refreshes their summary lines. Values come from
 * two inherited stores, defaultPrefs and the remotePrefs map, and edits are sent back through
 * recordChange. onSharedPreferenceChanged keeps related items consistent: signature options, the
 * seven weekend-day checkboxes with the push day mask, and the autosync mode with its pull
 * interval. A handler is registered with the service client in onCreate and unregistered in
 * onDestroy.
 */
package com.pelvitec.Z7.app.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import com.pelvitec.Z7.app.preferences.TimePickerPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.FolderList;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.ServiceClient;
import com.pelvitec.Z7.common.config.DayMask;
import com.pelvitec.Z7.common.config.Weekday;
import com.pelvitec.Z7.account2.ClientAccountManager;
import com.pelvitec.account.proxy.AccountRecord;
import com.pelvitec.Z7.mail.service.MailService;
import com.pelvitec.Z7.shared.OtherChangeKey;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.SyncMode;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.Z7.shared.Z7Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class EmailAccountPreferencesActivity extends PreferenceBaseActivity
        implements Preference.OnPreferenceClickListener, OtherChangeKey {
    private static final String TAG = "EmailAccountPreferencesActivity";

    /**
     * Keys of the account preferences handled by this activity.
     */
    public static final String[] ACCOUNT_PREFERENCE_KEYS = {
       "checkbox_quiet_time_nights",
       "checkbox_quiet_time_weekends",
       "checkbox_quiet_time_low_power",
       "checkbox_quiet_time_roaming",
       "long_quiet_time_weekdays_push_stop",
       "long_quiet_time_weekdays_push_start",
       "checkbox_weekend_sat",
       "checkbox_weekend_sun",
       "checkbox_weekend_mon",
       "checkbox_weekend_tue",
       "checkbox_weekend_wed",
       "checkbox_weekend_thu",
       "checkbox_weekend_fri",
       "pref_truc_time",
       "list_pause",
       "pref_trunc_size",
       "pref_email_format",
       "checkbox_use_sig_new_emails",
       "checkbox_use_sig_rep_or_fwd",
       "edittext_preference_user_sig",
       "edittext_preference_reply_to",
       "checkbox_mail_bar_cc_bcc",
       "checkbox_mail_bar_mailing_lists",
       "checkbox_sync_calendar",
       "checkbox_pause_sync_calendar",
       "checkbox_sync_contacts",
       "checkbox_pause_sync_contacts",
       "edittext_preference_nickname",
       "edittext_preference_sender_name",
       "original_message_not_editable",
       "default_account_id",
       "autosync_mode",
    };
    
    /**
     * Screen root, set in bindPreferences; later removals of optional items such as the calendar
     * sync entry, manage items and autosync mode go through it.
     */
    PreferenceScreen preferenceScreen;
    
    private ServiceClient accountService;
    
    ListPreference truncateTimePref;
    ListPreference truncateSizePref;
    ListPreference emailFormatPref;
    ListPreference pausePref;
    ListPreference autosyncModePref;
    TimePickerPreference pushStopTimePref;
    TimePickerPreference pushStartTimePref;
    EditTextPreference userSignaturePref;
    EditTextPreference replyToPref;
    EditTextPreference nicknamePref;
    EditTextPreference senderNamePref;
    CheckBoxPreference useSignatureRepOrFwdPref;
    CheckBoxPreference useSignatureNewEmailsPref;
    CheckBoxPreference quietNightsPref;
    CheckBoxPreference quietWeekendsPref;
    CheckBoxPreference quietLowPowerPref;
    CheckBoxPreference quietRoamingPref;
    DateFormat timeFormat;
    
    /**
     * One listener instance shared by every manage item that setManageItemVisible keeps visible.
     */
    private Preference.OnPreferenceClickListener clickListener = new AccountSyncClickListener(this);
    
    /**
     * Registered with the service client under id 80 in onCreate and unregistered with the same id
     * in onDestroy, so both calls must keep using this same handler object.
     */
    public Handler handler = new AccountRemovedHandler(this);
    
    @Override
    protected void addPreferences() {
        addPreferencesFromResource(R.xml.account_preferences);
    }
    
    @Override
    protected void beforeInitPreferences() {
        /**
         * Set the time format for 12/24 hour time format
         */
        if(android.text.format.DateFormat.is24HourFormat(getApplicationContext())) {
            // Chosen once from the device 12/24-hour setting and used by formatTime for the push
            // start and stop summaries; for example 14:05 shows as "14:05" here and as "02:05 PM"
            // in the other branch.
            timeFormat = new SimpleDateFormat("HH:mm");
        } else {
            timeFormat = new SimpleDateFormat("hh:mm a");
        }
    }

    @Override
    protected void bindPreferences() {
        preferenceScreen = getPreferenceScreen();
        
        // The push stop and start items are looked up before applyForcedSettings and kept in
        // fields, so updateSummaries can give them formatted times.
        pushStopTimePref = (TimePickerPreference) preferenceScreen.findPreference("long_quiet_time_weekdays_push_stop");
        pushStartTimePref = (TimePickerPreference) preferenceScreen.findPreference("long_quiet_time_weekdays_push_start");
        // applyForcedSettings must run first, because it assigns replyToPref and senderNamePref,
        // and updateReplyToAndSenderName then reads both fields.
        applyForcedSettings(preferenceScreen);
        updateReplyToAndSenderName();
    }

    private void applyForcedSettings(PreferenceScreen prefScreen) {
        // User signature pref
        userSignaturePref = (EditTextPreference) prefScreen
                .findPreference("edittext_preference_user_sig");
        // Gives the signature editor four lines of height and a maximum of four.
        userSignaturePref.getEditText().setLines(4);
        userSignaturePref.getEditText().setMaxLines(4);
        userSignaturePref.setOnPreferenceClickListener(this);
        // reply to pref
        replyToPref = (EditTextPreference) prefScreen
                .findPreference("edittext_preference_reply_to");
        replyToPref.getEditText().setMaxLines(4);
        replyToPref.getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        replyToPref.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        replyToPref.setOnPreferenceClickListener(this);
        Z7Preferences accountPreferences = PreferencesProvider.forAccount(
                this, accountId);
        replyToPref.setText(accountPreferences.getString(
                "edittext_preference_reply_to", ""));
        // Reply-to starts disabled here; updateReplyToAndSenderName enables it later only when the
        // mail engine supports it.
        replyToPref.setEnabled(false);
        // Sender name pref
        senderNamePref = (EditTextPreference) prefScreen
                .findPreference("edittext_preference_sender_name");
        senderNamePref.setText(accountPreferences.getString(
                "edittext_preference_sender_name", ""));
        truncateTimePref = initTruncateTimePref(prefScreen);
        truncateSizePref = initTruncateSizePref(prefScreen);
        emailFormatPref = initEmailFormatPref(prefScreen);
        AccountRecord account = ClientAccountManager.findAccountRecord(accountId, EmailAccountPreferencesActivity.this);
        // The email format item stays only for guest accounts; for every other account it is
        // removed from the email limits category.
        if (!account.isGuest()) {
            PreferenceGroup emailLimitsGroup = (PreferenceGroup) findPreference("category_preference_email_limits");
            emailLimitsGroup.removePreference(emailFormatPref);
        }

        boolean useSigForNewEmail = defaultPrefs.getBoolean(
                "checkbox_use_sig_new_emails", false);
        useSignatureNewEmailsPref = (CheckBoxPreference) prefScreen
                .findPreference("checkbox_use_sig_new_emails");
        useSignatureNewEmailsPref.setChecked(useSigForNewEmail);
        useSignatureRepOrFwdPref = (CheckBoxPreference) prefScreen
                .findPreference("checkbox_use_sig_rep_or_fwd");
        // The reply/forward signature option depends on the new-email option: when new-email
        // signatures are off, it is unchecked and locked. onSharedPreferenceChanged applies the
        // same rule at run time.
        if (!useSigForNewEmail) {
            useSignatureRepOrFwdPref.setChecked(false);
            lockPreference(getPreferenceScreen(), "checkbox_use_sig_rep_or_fwd", LockRequirement.DEPENDENCY);
        }
        else {
            useSignatureRepOrFwdPref.setChecked(defaultPrefs.getBoolean("checkbox_use_sig_rep_or_fwd", false));
        }

        pausePref = (ListPreference) prefScreen
                .findPreference("list_pause");
        // The pause choices get day labels built from their own entry values.
        pausePref.setEntries(AppUtility.formatDayLabels(this, pausePref.getEntryValues(), false));

        // Use the stored value, or the default number of days when none is set
        String pauseValue = (String) remotePrefs.get("list_pause");
        String defaultDays = new ResourceHelper(getApplicationContext().getResources()).getString(R.integer.default_pause_connection_days);
        // An empty or missing stored pause value falls back to the default day count from
        // resources.
        pausePref.setValue(TextUtils.isEmpty(pauseValue) ? defaultDays : pauseValue);
        quietNightsPref = (CheckBoxPreference) prefScreen
                .findPreference("checkbox_quiet_time_nights");
        quietWeekendsPref = (CheckBoxPreference) prefScreen
                .findPreference("checkbox_quiet_time_weekends");
        quietLowPowerPref = (CheckBoxPreference) prefScreen
                .findPreference("checkbox_quiet_time_low_power");
        quietRoamingPref = (CheckBoxPreference) prefScreen
                .findPreference("checkbox_quiet_time_roaming");
        
        Boolean quietNightsValue = (Boolean) remotePrefs
        .get("checkbox_quiet_time_nights");
        // Each quiet-time checkbox is overwritten only when remotePrefs holds a value for it;
        // otherwise the item keeps the value it already has.
        if (quietNightsValue != null) {
            quietNightsPref.setChecked(quietNightsValue);
        }
        Boolean quietWeekendsValue = (Boolean) remotePrefs
                .get("checkbox_quiet_time_weekends");
        if (quietWeekendsValue != null) {
            quietWeekendsPref.setChecked(quietWeekendsValue);
        }
        Boolean quietPowerValue = (Boolean) remotePrefs
                .get("checkbox_quiet_time_low_power");
        if (quietPowerValue != null) {
            quietLowPowerPref.setChecked(quietPowerValue);
        }
        Boolean quietRoamingValue = (Boolean) remotePrefs
                .get("checkbox_quiet_time_roaming");
        if (quietRoamingValue != null) {
            quietRoamingPref.setChecked(quietRoamingValue);
        }

        // Only the nights and weekends checkboxes get the change listener; the low-power and
        // roaming checkboxes have none set here.
        EmailAccountChangeListener checkListener = new EmailAccountChangeListener(
                this, prefScreen);
        quietNightsPref.setOnPreferenceChangeListener(checkListener);
        quietWeekendsPref.setOnPreferenceChangeListener(checkListener);
        
        // The enable state is set from the checkbox values that were just loaded, so the
        // quiet-time times and weekend-day items start locked or unlocked to match.
        setQuietTimeEnabled(prefScreen, quietNightsPref.isChecked());
        setWeekendDaysEnabled(prefScreen, quietWeekendsPref.isChecked());
        // push_weekdays holds a DayMask value. Each weekend-day checkbox is checked when its day
        // is not available in that mask.
        int weekdays = ((Integer) remotePrefs.get("push_weekdays"));
        DayMask days = new DayMask(weekdays);
        for (Weekday day : Weekday.values()) {
            CheckBoxPreference dayPref = (CheckBoxPreference) prefScreen
                    .findPreference(weekdayPrefKey(day));
            dayPref.setChecked(!days.isDayAvailable(day));
        }

        final PreferenceScreen refreshData = (PreferenceScreen) findPreference("refresh_data");
        refreshData.setOnPreferenceClickListener(new RefreshDataClickListener(this, account));

        final PreferenceScreen syncCalendarPref = (PreferenceScreen)findPreference("sync_new_calendar");
        // The calendar sync entry stays only when the launching intent sets
        // show_calendar_sync_pref; otherwise it is removed from the screen.
        if (getIntent().getBooleanExtra("show_calendar_sync_pref", false)) {
            syncCalendarPref.setOnPreferenceClickListener(new UpdateFoldersClickListener(this, syncCalendarPref));
        }
        else {
            preferenceScreen.removePreference(syncCalendarPref);
        }

        PreferenceScreen removeAccount = (PreferenceScreen) findPreference("remove_account");
        removeAccount.setOnPreferenceClickListener(new AccountDialogClickListener(this, account));

        setManageItemVisible("manage_cal_sync", getIntent().getBooleanExtra("show_calendar_sync_pref", false));
        setManageItemVisible("manage_contact_sync", getIntent().getBooleanExtra("show_contact_sync_pref", false));
        nicknamePref = (EditTextPreference)findPreference("edittext_preference_nickname");
        autosyncModePref = (ListPreference) prefScreen.findPreference("autosync_mode");
        // When the resource flag turns autosync modes off, the item is removed and the field is
        // set to null, so updateSummaries skips it.
        if(!getResources().getBoolean(R.bool.autosync_modes_enabled)) {
            preferenceScreen.removePreference(autosyncModePref);
            autosyncModePref = null;
        }
        
        // Summaries are set last, after every list has its final entries and value.
        updateSummaries();
    }
    
    final void commitAccount() {
        // Asks this account's mail engine to refresh its folders.
        MailService mailService = accountManager.getEngine(accountId);
        mailService.refreshFolders();
    }

    /**
     * Shows a manage item with the shared click listener when flag is true; otherwise removes it
     * from the screen root.
     */
    private void setManageItemVisible(String prefKey, boolean flag) {
        PreferenceScreen item = (PreferenceScreen) findPreference(prefKey);
        if (flag) {
            item.setOnPreferenceClickListener(clickListener);
        }
        else {
            preferenceScreen.removePreference(item);
        }
    }

    private ListPreference initTruncateTimePref(PreferenceScreen prefScreen) {
        ListPreference truncTimePref = (ListPreference) prefScreen
                .findPreference("pref_truc_time");
        
        AccountRecord ar = ClientAccountManager.findAccountRecord(accountId, EmailAccountPreferencesActivity.this);
        if (ar != null) {
            // Guest accounts get a different set of day values for the past-messages limit; the
            // check is skipped when no account record is found.
            if (ar.isGuest()) {
                truncTimePref
                        .setEntryValues(getResources()
                                .getStringArray(
                                        R.array.eas_entryvalues_truncate_days_values));
            }
        }
        
        // The stored value is parsed to an int and back to a string, so it matches the list values
        // in canonical form; a missing value becomes "0".
        int curPastMsgVal = Integer.parseInt(defaultPrefs.getString(
                "pref_truc_time", "0"));
        String preferenceValue = String.valueOf(curPastMsgVal);
        /*
         * If the stored value is not among the choices, it is kept and
         * inserted into the list.
         */
        if (truncTimePref.findIndexOfValue(preferenceValue) != -1) {
            truncTimePref.setValue(preferenceValue);
        } else {
            addEntryForValue(truncTimePref, curPastMsgVal, preferenceValue);
        }
        // Labels are rebuilt from the entry values after any insertion, so a value inserted by
        // addEntryForValue also gets a day label.
        truncTimePref.setEntries(AppUtility.formatDayLabels(this, truncTimePref
                .getEntryValues(), false));
        
        return truncTimePref;
    }

    /**
     * Inserts preferenceValue into the list's entry values and returns the index it used; only the
     * values array is replaced, not the labels. Every existing entry value must parse as an int.
     * Example with values 1,3,7,14: curValue 5 stops the loop at 7, so pos is 2 and the values
     * become 1,3,5,7,14; curValue 30 is above 14, so pos is 4 and it is appended.
     */
    private int addEntryForValue(ListPreference prefs,
            int curValue, String preferenceValue) {
        Z7Logger.fine( TAG, "No matching value for " + curValue
                + ", adding new entry to list");
        CharSequence[] newOptions = prefs.getEntryValues();
        // The new array has exactly one extra slot, which insertArrayElement requires.
        CharSequence[] optionsWithPreference = new CharSequence[newOptions.length + 1];
        int pos;
        /*
         * Insert before the first larger option or before the -1 option;
         * values above the last option are appended.
         */
        if (curValue <= Integer.parseInt(newOptions[newOptions.length - 1]
                .toString())) {
            for (pos = 0; pos < newOptions.length; ++pos) {
                int curOption = Integer.parseInt(newOptions[pos].toString());
                if (curOption > curValue || curOption == -1) {
                    break;
                }
            }
        } else {
            pos = newOptions.length;
        }
        insertArrayElement(newOptions, optionsWithPreference, preferenceValue,
                pos);
        prefs.setEntryValues(optionsWithPreference);
        return pos;
    }

    private ListPreference initTruncateSizePref(PreferenceScreen prefScreen) {
        ListPreference truncSizePref = (ListPreference) prefScreen
                .findPreference("pref_trunc_size");
        // Same canonical round trip as the past-messages list; a missing value becomes "0".
        int preferenceValueInt = Integer.parseInt(defaultPrefs.getString(
                "pref_trunc_size", "0"));
        String preferenceValueStr = String.valueOf(preferenceValueInt);
        /*
         * If the stored value is not among the choices, it is kept and
         * inserted into the list.
         */
        if (truncSizePref.findIndexOfValue(preferenceValueStr) != -1) {
            truncSizePref.setValue(preferenceValueStr);
        } else {
            int pos = addEntryForValue(truncSizePref, preferenceValueInt,
                    preferenceValueStr);
            CharSequence[] newOptions = truncSizePref.getEntries();
            CharSequence[] optionsWithPreference = new CharSequence[newOptions.length + 1];
            insertArrayElement(
                    newOptions,
                    optionsWithPreference,
                    getResources().getString(R.string.prefs_kilobytes).replace("{0}",
                            preferenceValueStr), pos);
            truncSizePref.setEntries(newOptions);
        }
        // Labels are always rebuilt from the entry values as kilobyte labels, whether or not a
        // value was inserted.
        truncSizePref
                .setEntries(AppUtility.formatKilobyteLabels(this,
                        truncSizePref.getEntryValues()));
        return truncSizePref;
    }

    private ListPreference initEmailFormatPref(PreferenceScreen prefScreen) {
        ListPreference outgoingMimeTypePref = (ListPreference) prefScreen
                .findPreference("pref_email_format");
        // A null stored format is passed on as is.
        outgoingMimeTypePref.setValue(defaultPrefs.getString(
                "pref_email_format", null));
        
        return outgoingMimeTypePref;
    }

    private void updateReplyToAndSenderName() {
        MailService connection = accountManager.getEngine(accountId);
        // Support for reply-to and sender name is asked of the account's mail engine.
        boolean replyToSupported = connection.isFolderValid(
                "reply-to");
        boolean senderNameSupported = connection.isFolderValid(
                "sender-name");

        String nameId = ClientAccountManager.findAccountRecord(accountId, app).getNameId();
        // The account's name id is compared to "msn" without regard to case.
        boolean isMsn = nameId.equalsIgnoreCase("msn");
        
        // Reply-to is enabled and selectable only when the engine supports it and the account is
        // not "msn".
        replyToPref.setEnabled(replyToSupported ? !isMsn : false);
        replyToPref.setSelectable(replyToSupported ? !isMsn : false);
        // Edits to reply-to go through EmailValidationListener.
        replyToPref
                .setOnPreferenceChangeListener(new EmailValidationListener(this));
        // When sender name is unsupported, the item is removed from its category, and the category
        // is then removed from screen_email_account_settings; each step is skipped if its group is
        // not found.
        if (!senderNameSupported) {
            PreferenceGroup senderNamePrefCategory = (PreferenceGroup) findPreference("category_preference_sender_name");
            if (senderNamePrefCategory != null) {
                senderNamePrefCategory.removePreference(senderNamePref);
                PreferenceScreen prefScreen = (PreferenceScreen) findPreference("screen_email_account_settings");
                if (prefScreen != null) {
                    prefScreen.removePreference(senderNamePrefCategory);
                }
            }
        }
    }

    /**
     * Checks a list of email addresses separated by commas or semicolons, where every part must
     * pass AppUtility.isValidEmail. Null or empty gives false. Trailing separators are
     * dropped by split, and input such as ";;" splits to no parts and gives false.
     */
    boolean isValidEmail(String key) {
        if (key == null || key.length() == 0) {
            return false;
        }
        // Commas become semicolons, so one split handles both separators.
        String alternateKey = key.replace(',', ';');
        String[] address = alternateKey.split(";");
        boolean isValid = true;
        for (String string : address) {
            isValid &= AppUtility.isValidEmail(string);
            if (!isValid)
                break;
        }
        // An empty split result sets the result to false even though the loop never ran.
        if (address.length == 0)
            isValid = false;
        return isValid;
    }

    @Override
    void updateSummaries() {
        if (userSignaturePref != null) {
            // A missing signature falls back to the resource default. The value is trimmed and
            // written back as both the edit text and the summary.
            String sig = defaultPrefs.getString("edittext_preference_user_sig",
                    getResources().getString(R.string.settings_mail_signature))
                    .trim();
            userSignaturePref.setText(sig);
            userSignaturePref.setSummary(sig);
        }
        if (truncateTimePref != null) {
            // Truncation summaries join a resource label, a space and the selected entry's label.
            truncateTimePref.setSummary(getResources().getString(
                    R.string.settings_mail_past_messages)
                    + " " + truncateTimePref.getEntry());
        }
        if (truncateSizePref != null) {
            truncateSizePref.setSummary(getResources().getString(
                    R.string.settings_mail_truncate)
                    + " " + truncateSizePref.getEntry());
        }
        if (emailFormatPref != null) {                     
            emailFormatPref.setSummary(emailFormatPref.getEntry());
        }
        if (pushStopTimePref != null) {
            pushStopTimePref.setSummary(formatTime(pushStopTimePref));
        }
        if (pushStartTimePref != null) {
            pushStartTimePref.setSummary(formatTime(pushStartTimePref));
        }
        if (pausePref != null) {
            pausePref.setSummary(pausePref.getEntry());
        }
        if(autosyncModePref != null) {
        	// Entries and entry values are both set from the same autosync list, so a value equals
        	// its label.
        	autosyncModePref.setEntries(AppUtility.getAutosyncEntries(this));
        	autosyncModePref.setEntryValues(AppUtility.getAutosyncEntries(this));
        	
        	String currSyncMode = (String)remotePrefs.get("autosync_mode");
        	String currSyncInterval = (String)remotePrefs.get("autosync_pull_interval");
        	int idx = 0;
        	// The index stays 0 unless both the stored mode and the interval are present.
        	if(currSyncMode != null && currSyncInterval != null) {
        		if(currSyncMode.equals(SyncMode.PUSH.name())) {
        			idx = autosyncModePref.findIndexOfValue(getString(R.string.autosync_push));
        		} else if(currSyncMode.equals(SyncMode.MANUAL.name())) {
        			idx = autosyncModePref.findIndexOfValue(getString(R.string.autosync_manual));
        		} else {
        			// Pull intervals sit one place later in the entry list than in the interval
        			// list, hence the +1; an unknown interval gives -1 + 1 = 0. Example: an
        			// interval at position 2 in the interval list selects entry 3.
        			idx = AppUtility.getAutosyncIntervals(app.getBaseContext()).indexOf(currSyncInterval) + 1;
        		}
        	}
        	// findIndexOfValue returns -1 when the push or manual label is not in the list; that
        	// case also falls back to index 0.
        	if(idx == -1) {
        		idx = 0;
        	}
        	autosyncModePref.setValueIndex(idx);
        }
    }

    private String formatTime(TimePickerPreference pref) {
        // Uses today's date with only the hour and minute replaced; timeFormat prints just those
        // fields.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, pref.getHour());
        calendar.set(Calendar.MINUTE, pref.getMinute());
        return timeFormat.format(calendar.getTime());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        boolean scrolled = false;
        // The folders item is matched by its title against the resource string, ignoring case.
        if (preference.getTitle() != null
                && getString(R.string.prefs_mail_folders).equalsIgnoreCase(
                        preference.getTitle().toString())) {
            Intent mailBoxList = new Intent(this, FolderList.class);
            mailBoxList.putExtra("account_id", accountId);
            // Opens the folder list for this account with settings_mode 1 and the account type,
            // and returns true to mark the click handled.
            mailBoxList.putExtra("settings_mode",
                    1);
            mailBoxList.putExtra("account_type", accountType);
            startActivity(mailBoxList);
            scrolled = true;
        } else {
            scrolled = super.onPreferenceTreeClick(preferenceScreen,
                    preference);
        }
        return scrolled;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        /*
         * Only keys of this activity are handled
         */
        boolean isFound = false;
        // Keys not listed in ACCOUNT_PREFERENCE_KEYS are only logged and never reach the base
        // class.
        for (String k : ACCOUNT_PREFERENCE_KEYS) {
            if (k.equals(key)) {
                isFound = true;
                break;
            }
        }
        if (!isFound) {
            Z7Logger.warning(TAG,"onSharedPreferenceChanged :" + key + " not found!");
        }
        else if(key.equals("checkbox_use_sig_new_emails")) {
            Z7Logger.fine(TAG,"onSharedPreferenceChanged :" + key);
            boolean newValue = prefs.getBoolean(key, false);
            // The old value comes from getBooleanPref and the new one from the shared preferences.
            recordChange(key, getBooleanPref(key),newValue);            
            // Turning new-email signatures off also records the reply/forward option as false,
            // stores it in remotePrefs, unchecks it and locks it; turning them on only unlocks it,
            // with its checked state unchanged.
            if(!newValue) {
                recordChange("checkbox_use_sig_rep_or_fwd", getBooleanPref("checkbox_use_sig_rep_or_fwd"),newValue);
                if( remotePrefs != null ) {
                    remotePrefs.put("checkbox_use_sig_rep_or_fwd", newValue);
                }
                useSignatureRepOrFwdPref.setChecked(false);
                lockPreference(getPreferenceScreen(), "checkbox_use_sig_rep_or_fwd", LockRequirement.DEPENDENCY);
            }
            else {
                unlockPreference(getPreferenceScreen(), "checkbox_use_sig_rep_or_fwd", LockRequirement.DEPENDENCY);
            }
            
            if( remotePrefs != null ) {
                remotePrefs.put(key, newValue);
            }
        } 
        else if (key.startsWith("checkbox_weekend_")) {
            if (prefs.getBoolean(key, false)) {
                /**
                 * If just set, make sure at least one day stays unset.
                 */
                Weekday[] days = Weekday.values();
                int nOn = 0;
                for (int d = 0; d < days.length; ++d) {
                    String otherKey = weekdayPrefKey(days[d]);
                    if (otherKey.equals(key)) {
                        // We've already established that we're on.
                        continue;
                    }
                    if (defaultPrefs.getBoolean(otherKey, false)) {
                        ++nOn;
                    }
                }
                // Weekday has seven values, so six other days on means this was the last free day
                // and it is unchecked again. The edit is committed, and the checkbox is updated
                // too, so the screen matches the stored value.
                if (nOn == 6) {
                    // If all other days are on, forcibly clear this one.
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putBoolean(key, false);
                    ed.commit();
                    ((CheckBoxPreference) getPreferenceScreen().findPreference(
                            key)).setChecked(false);
                }
            }
            // The push mask is built from the days whose weekend checkbox is checked. It is
            // rebuilt from all seven keys, not from the one that changed.
            DayMask newWeekdays = new DayMask();
            for (Weekday day : Weekday.values()) {
                if (defaultPrefs.getBoolean(weekdayPrefKey(day), false)) {
                    newWeekdays.addDay(day);
                }
            }
            // The old mask is recorded next to the new one before remotePrefs is updated.
            int oldWeekdays = (Integer) remotePrefs.get("push_weekdays");
            recordChange("push_weekdays", oldWeekdays, newWeekdays.getDays());
            remotePrefs.put("push_weekdays", newWeekdays.getDays());
        }
        else if(key.equals("autosync_mode")) {
        	
        	String interval = "";
        	SyncMode type = SyncMode.PUSH;
        	
        	// The value is compared to the push and manual labels; any other value is treated as a
        	// pull interval.
        	String val = autosyncModePref.getValue();
        	
        	// First check if its either push or manual, else it must be a pull interval
        	if(val.equals(getString(R.string.autosync_push))) {
        		type = SyncMode.PUSH;
        	} else if (val.equals(getString(R.string.autosync_manual))) {
        		type = SyncMode.MANUAL;
        	} else {
        		type = SyncMode.PULL;
        		int idx = autosyncModePref.findIndexOfValue(val);
        		List<?> intervals = AppUtility.getAutosyncIntervals(app.getBaseContext());
        		// Reverses the +1 offset used in updateSummaries: entry index idx maps to interval
        		// idx - 1. Example: entry 3 gives interval 2.
        		interval = (String) intervals.get(idx - 1);
        	}
        	
        	String oldVal = (String)remotePrefs.get("autosync_mode");
        	// A missing old value is recorded as an empty string.
        	if(oldVal == null) {
        		oldVal = "";
        	}
        	recordChange("autosync_mode", oldVal, type.name());
        	remotePrefs.put("autosync_mode", type.name());
        	
        	oldVal = (String)remotePrefs.get("autosync_pull_interval");
        	if(oldVal == null) {
        		oldVal = "";
        	}
        	// For push and manual the interval is recorded and stored as an empty string.
        	recordChange("autosync_pull_interval", oldVal, interval);
        	remotePrefs.put("autosync_pull_interval", interval);
        }
        else {
            // Listed keys with no special case here are handled by the base class.
            super.onSharedPreferenceChanged(prefs, key);
        }
    }

    @Override
    public void initPreferences(int accountId) {
        super.initPreferences(accountId);
        // For a positive account id, when remotePrefs has no value for the reply/forward signature
        // option, it is stored as false in defaultPrefs.
        if (accountId > 0 && remotePrefs != null) {
            if (!remotePrefs.containsKey("checkbox_use_sig_rep_or_fwd")) {
                defaultPrefs
                        .edit()
                        .putBoolean("checkbox_use_sig_rep_or_fwd",
                                false).commit();
                Z7Logger.finest( TAG, "Key:"
                        + "checkbox_use_sig_rep_or_fwd" + " B:"
                        + false);
            }
        }
    }
    
    /**
     * Copies src into dest with v placed at index n, moving elements from n onward up one place.
     * dest must be exactly one longer than src, and n must lie between 0 and src.length. Example:
     * src {a,b,c}, v x, n 1 gives {a,x,b,c}.
     */
    public static void insertArrayElement(Object[] src, Object[] dest,
            Object v, int n) {
        System.arraycopy(src, 0, dest, 0, n);
        System.arraycopy(src, n, dest, n + 1, src.length - n);
        dest[n] = v;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // For the signature, all text is selected so that typing replaces it.
        if (preference == userSignaturePref) {
            userSignaturePref.getEditText().selectAll();
        }
        // Any EditTextPreference gets its keyboard shown after a delay. Returning false lets the
        // click go on to the normal tree-click handling.
        if (preference instanceof android.preference.EditTextPreference)
            AppUtility.showKeyboardDelayed(
                    ((android.preference.EditTextPreference) preference)
                            .getEditText(), this);
        return false;
    }

    public static final String weekdayPrefKey(final Weekday day) {
        String key;
        switch (day) {
        case SAT:
            key = "checkbox_weekend_sat";
            break;
        case SUN:
            key = "checkbox_weekend_sun";
            break;
        // The default label sits before the MON case, so any value not named here maps to the
        // Monday key.
        default:
        case MON:
            key = "checkbox_weekend_mon";
            break;
        case TUE:
            key = "checkbox_weekend_tue";
            break;
        case WED:
            key = "checkbox_weekend_wed";
            break;
        case THU:
            key = "checkbox_weekend_thu";
            break;
        case FRI:
            key = "checkbox_weekend_fri";
            break;
        }
        return key;
    }

    @Override
    public void setPreferenceEnabled(PreferenceScreen prefScreen, String key,
            boolean isEnabled) {
        // A key starting with weekend_days stands for the group: it enables or disables all seven
        // day checkboxes, one by one.
        if (key.startsWith("weekend_days")) {
            for (Weekday day : Weekday.values()) {
                super.setPreferenceEnabled(prefScreen, weekdayPrefKey(day),
                        isEnabled);
            }
        }
        else {
            super.setPreferenceEnabled(prefScreen, key, isEnabled);
        }
    }

    /**
     * Locks or unlocks the weekend_days group key as a dependency; setPreferenceEnabled expands
     * that key to the seven day checkboxes.
     */
    void setWeekendDaysEnabled(PreferenceScreen prefScreen,
            boolean isEnabled) {
        if (isEnabled) {
            unlockPreference(prefScreen, "weekend_days", LockRequirement.DEPENDENCY);
        } else {
            lockPreference(prefScreen, "weekend_days", LockRequirement.DEPENDENCY);
        }
    }

    /**
     * The push start and stop times are locked or unlocked together as a dependency.
     */
    final void setQuietTimeEnabled(PreferenceScreen prefScreen, boolean isEnabled) {
        if (isEnabled) {
            unlockPreference(prefScreen, "long_quiet_time_weekdays_push_start", LockRequirement.DEPENDENCY);
            unlockPreference(prefScreen, "long_quiet_time_weekdays_push_stop", LockRequirement.DEPENDENCY);
        } else {
            lockPreference(prefScreen, "long_quiet_time_weekdays_push_start", LockRequirement.DEPENDENCY);
            lockPreference(prefScreen, "long_quiet_time_weekdays_push_stop", LockRequirement.DEPENDENCY);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	accountService = app.getServiceClient();
    	accountService.registerCallback(80, handler);
    	// appLockActive is an inherited flag and is set to true after the base setup and the
    	// callback registration.
    	appLockActive = true;
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();

		// Uses the same id and handler as the registration in onCreate.
		accountService.unregisterCallback(
				80, handler);

	}

}
