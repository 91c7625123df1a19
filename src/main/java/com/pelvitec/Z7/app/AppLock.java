package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;

import com.valrevio.Z7.R;
import com.pelvitec.codec.Base64;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.Z7.shared.PreferenceEditor;
import com.pelvitec.Z7.shared.PreferencesProvider;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Manages application lock by authenticating and retaining the app lock password. Passwords are hashed and encoded
 * before being stored in the preferences. App lock domain information is maintained here based on the domains
 * received by broadcast.
 */
public class AppLock
    extends BroadcastReceiver
{
    /** Recent usage timestamps */
    private static final String PREF_KEY_LAST_USAGE_TIME = "setting_app_lock_last_app_usage_time";

    /** Indicates if an email account using the specified app lock domains has been provisioned */
    private static final String PREF_KEY_EMAIL_ACCOUNT_PRESENT = "setting_app_locked_email_acocunt_present";

    /** Indicates if app lock is no longer required, so settings should be reviewed (one-time) */
    private static final String PREF_KEY_NO_LONGER_REQUIRED = "setting_app_lock_no_longer_required";

    /** Request credential validation; cleared when usage is recorded */
    private static final String PREF_KEY_VALIDATION_REQUESTED = "setting_app_lock_password_validation_requested";

    private static final String TAG = "AppLock";

    static Handler lockHandler;

    static Activity currentActivity;

    /**
     * Forgets the current <code>Activity</code> and records usage if no password validation is pending.
     *
     * @param activity the <code>Activity</code> being left
     */
    public static void recordUsageOnPause(Activity activity)
    {
        currentActivity = null;
        if (isLockSupported(activity) && !isValidationRequested(activity) && hasPassword(activity))
        {
            recordUsage(activity);
        }
    }

    /**
     * Checks to see if locked is required for the specified <code>Activity</code>.
     *
     * @param activity the <code>Activity</code> from which credentials are requested
     */
    public static void checkLockOnResume(Activity activity)
    {
        if (!isLockSupported(activity))
        {
            return;
        }

        currentActivity = activity;

        Z7Preferences prefs = PreferencesProvider.forGlobal(activity);
        if (hasPassword(activity))
        {
            if (isValidationRequested(activity))
            {
                requirePasswordEntry();
            }
            else
            {
                long lastUsageTime = prefs.getLong(PREF_KEY_LAST_USAGE_TIME, -1);
                long lockDelay = getLockDelayMillis(activity);

                if (System.currentTimeMillis() > (lastUsageTime + lockDelay))
                {
                    Z7Logger.info(TAG, "App locked due to inactivity.");

                    // Keep requesting validation until the password is entered
                    prefs.newEditor().addValue(PREF_KEY_VALIDATION_REQUESTED, true, 0).commit();
                    requirePasswordEntry();
                }
                else
                {
                    recordUsage(activity);
                }
            }
        }
        else if (isPasswordSetupRequired(activity))
        {
            requirePasswordEntry();
        }
        else if (prefs.getBoolean(PREF_KEY_NO_LONGER_REQUIRED, false))
        {
            showNoLongerRequiredDialog(activity);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        PreferenceEditor prefs = PreferencesProvider.forGlobal(context).newEditor();

        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
        {
            // On device unlock the app lock validation request is set if there's a password
            if (hasPassword(context))
            {
                prefs.addValue(PREF_KEY_VALIDATION_REQUESTED, true, 0).commit();
                if (currentActivity != null)
                {
                    Z7Logger.info(TAG, "Device screen unlocked so lock the app.");
                    requirePasswordEntry();
                }
            }
        }
        else if ("com.valrevio.Z7.APP_LOCK_EMAIL_DOMAINS_UPDATED".equals(intent.getAction()))
        {
            String emailDomains = intent.getStringExtra("app_lock_email_domains");
            Z7Logger.info(TAG, "Received new App Lock domains: " + emailDomains);

            emailDomains = emailDomains.replaceAll(" ", "");
            emailDomains = emailDomains.trim();
            prefs.addValue("setting_app_locked_email_domains", emailDomains, 0).commit();
            updateLockForDomains(context);
        }
        else if ("com.valrevio.Z7.ACCOUNT_REMOVED".equals(intent.getAction())
            || "com.valrevio.Z7.ACCOUNT_ADDED".equals(intent.getAction()))
        {
            onAccountsChanged(context);
        }
    }

    /**
     * Checks to see if the specified <code>Context</code> has an email account established that requires password setup.
     *
     * @param context the <code>Context</code> in question
     * @return <code>true</code> if password setup is needed
     */
    public static boolean isPasswordSetupRequired(Context context)
    {
        return isLockSupported(context) && !hasPassword(context) && hasLockedEmailAccount(context);
    }

    /**
     * Determines if there is a password stored.
     *
     * @param context the application <code>Context</code>
     * @return <code>true</code> if a password exists
     */
    public static boolean hasPassword(Context context)
    {
        return PreferencesProvider.forGlobal(context).getString(
            "prefs_app_lock_password", null) != null;
    }

    /**
     * Checks to see if the application supports App Lock by returning a setting value.
     *
     * @param context the application <code>Context</code>
     * @return <code>true</code> if app lock is supported
     */
    public static boolean isLockSupported(Context context)
    {
        Resources r = context.getResources();
        final int lockSupported = r.getInteger(R.integer.settings_client_app_lock_supported);
        return lockSupported == 1;
    }

    /**
     * Verifies the app lock password.
     *
     * @param context the <code>Context</code> in which the app lock is requested
     * @param password the password in clear form
     */
    public static boolean verifyPassword(Context context, String password)
    {
        String hash = sha1(password);
        return getStoredPassword(context) != null
            && getStoredPassword(context).compareTo(hash) == 0;
    }

    /**
     * Records the latest app usage time, clears the validation request and schedules the automatic lock. Does nothing
     * if no password is set.
     *
     * @param context the <code>Context</code> in question
     */
    public static void recordUsage(Context context)
    {
        if (hasPassword(context))
        {
            PreferenceEditor prefs = PreferencesProvider.forGlobal(context).newEditor();
            prefs.addValue(PREF_KEY_LAST_USAGE_TIME, System.currentTimeMillis(), 0);
            prefs.addValue(PREF_KEY_VALIDATION_REQUESTED, false, 0).commit();

            scheduleLock(context, getLockDelayMillis(context));
        }
    }

    /**
     * Schedules an automatic lock for the specified number of milliseconds.
     *
     * @param millis the number of milliseconds
     */
    static void scheduleLock(Context context, long millis)
    {
        if (lockHandler == null)
        {
            lockHandler = new Handler();
            lockHandler.postDelayed(new AppLockTimeoutRunnable(context), millis);
        }
    }

    /**
     * Clear the lock password.
     *
     * @param context the <code>Context</code> in question
     */
    public static void clearPassword(Context context)
    {
        PreferencesProvider.forGlobal(context).newEditor()
            .remove("prefs_app_lock_password").commit();
    }

    /**
     * Sets a new password for app lock.
     *
     * @param context the <code>Context</code> in question
     * @param password the password in clear form
     * @param repeat the retyped password for verification purposes
     * @return <code>true</code> if the new password was set successfully
     */
    public static boolean setPassword(Context context, String password, String repeat)
    {
        return validateAndSetPassword(context, password, repeat, true);
    }

    /**
     * Validates a new password if validation is needed then hashes and stores it.
     *
     * @param context the <code>Context</code> in question
     * @param password the password in clear form
     * @param repeat the retyped password for verification purposes
     * @param requireAccount <code>true</code> to validate only when a locked email account is present
     * @return <code>true</code> if the new password was set successfully
     */
    public static boolean validateAndSetPassword(Context context, String password,
        String repeat, boolean requireAccount)
    {
        Resources r = context.getResources();
        String errorMessage = null;

        // Validate password
        if (!requireAccount || hasLockedEmailAccount(context))
        {
            final int minPasswordLength = r.getInteger(R.integer.settings_client_password_min_length);

            if (password.length() < minPasswordLength)
            {
                errorMessage = r.getString(
                    R.string.lockplugin_error_invalid_password_min_length).replace("{0}", minPasswordLength + "");
            }
            else
            {
                final int numeralCount = password.replaceAll("[^0-9]", "").length();
                final int letterCount = password.replaceAll("[^a-zA-Z]", "").length();

                final int minNumeralsRequired = r.getInteger(
                    R.integer.settings_client_password_minimum_numerals_required);
                final int minLettersRequired = r.getInteger(
                    R.integer.settings_client_password_minimum_letters_required);

                if (numeralCount < minNumeralsRequired)
                {
                    String suggestion = minNumeralsRequired == 1
                        ? r.getString(R.string.lockplugin_select_password_required_suggestion_number)
                        : r.getString(R.string.lockplugin_select_password_required_suggestion_numbers)
                        .replace("{0}", minNumeralsRequired + "");
                        errorMessage = r.getString(
                            R.string.lockplugin_error_minimum_numerals_required).replace("{0}", suggestion);

                }
                else if (minLettersRequired > letterCount)
                {
                    String suggestion = minLettersRequired == 1
                        ? r.getString(R.string.lockplugin_select_password_required_suggestion_letter)
                        : r.getString(R.string.lockplugin_select_password_required_suggestion_letters)
                        .replace("{0}", minLettersRequired + "");
                        errorMessage = r.getString(
                            R.string.lockplugin_error_minimum_letters_required).replace("{0}", suggestion);
                }
            }
        }
        if (errorMessage == null && password.compareTo(repeat) != 0)
        {
            errorMessage = r.getString(R.string.lockplugin_error_repeat_password_doesnt_match);
        }

        if (errorMessage == null)
        {
            storePassword(context, password);
            recordUsage(context);
            return true;
        }

        showErrorDialog(context, errorMessage);
        return false;
    }

    /**
     * Matches the currently specified domains with the accounts in the database and sets up the effective requirement
     * for password entry.
     *
     * @param context the <code>Context</code> in question
     */
    public static void onAccountsChanged(Context context)
    {
        updateLockForDomains(context);
    }

    /**
     * Gets the validation request flag that indicates whether credential validation is necessary upon the next
     * interaction.
     *
     * @param context the <code>Context</code> in question
     * @return <code>true</code> if credential validation is needed
     */
    public static boolean isValidationRequested(Context context)
    {
        return PreferencesProvider.forGlobal(context)
            .getBoolean(PREF_KEY_VALIDATION_REQUESTED, false);
    }

    /**
     * Gets the indicator of whether an email account is provisioned making use of a specified lock domain.
     *
     * @param context the <code>Context</code> in question
     * @return <code>true</code> if there's a locked email account present
     */
    public static boolean hasLockedEmailAccount(Context context)
    {
        return PreferencesProvider.forGlobal(context)
            .getBoolean(PREF_KEY_EMAIL_ACCOUNT_PRESENT, false);
    }

    /**
     * Requires password selection or entry from the current activity.
     */
    static void requirePasswordEntry()
    {
        if (isPasswordSetupRequired(currentActivity))
        {
            Z7Logger.info(TAG, "App locked required so requiring password entry.");

            Intent intent = new Intent(currentActivity, AppLockPasswordSelection.class);
            currentActivity.startActivityForResult(intent, 24051);
        }
        else
        {
            Intent intent = new Intent(currentActivity, AppLockPasswordEntry.class);
            currentActivity.startActivityForResult(intent, 24052);
        }
    }

    /**
     * Store the hashed password after encoding it.
     *
     * @param context the application <code>Context</code>
     * @param password the password in clear form that will be hashed and encoded
     */
    private static void storePassword(Context context, String password)
    {
        String hash = sha1(password);
        byte[] encrypted = Base64.encode(hash.getBytes());
        PreferencesProvider.forGlobal(context)
            .newEditor()
            .addValue("prefs_app_lock_password", new String(
                encrypted), 0)
            .commit();
    }

    /**
     * Retrieves the app lock password currently in use.
     *
     * @param context the application <code>Context</code>
     * @return a hashed password value
     */
    private static String getStoredPassword(Context context)
    {
        String password = PreferencesProvider.forGlobal(context).getString(
            "prefs_app_lock_password", null);

        if (null == password)
        {
            return null;
        }

        byte[] clearText = Base64.decode(password.getBytes());
        return new String(clearText);
    }

    /**
     * Checks whether there are any locked email domains present in the specified <code>Context</code>.
     *
     * @param context the specified <code>Context</code>
     */
    private static void updateLockForDomains(Context context)
    {
        Z7Preferences prefs = PreferencesProvider.forGlobal(context);

        String emailDomains = prefs.getString("setting_app_locked_email_domains", "");
        Z7Logger.info(TAG, "Updating App Lock for domains: " + emailDomains);

        int emailCount = 0;
        ArrayList<String> matchingDomains = new ArrayList<String>();
        Cursor c = null;

        try
        {
            String[] projection =
            {
                "account_id",
                "email",
            };

            ContentResolver resolver = context.getContentResolver();
            c = resolver.query(Accounts.accountsUri, projection, null, null, null);

            if (c != null)
            {
                emailCount = c.getCount();

                if (emailCount > 0 && c.moveToFirst())
                {
                    do
                    {
                        String emailAddress = c.getString(1);
                        Z7Logger.info(TAG, "Testing App Lock for account: " + emailAddress);

                        // Compare the part after the '@' with the domains we're searching for
                        String modifiedDomain = emailAddress.substring(emailAddress.indexOf('@') + 1,
                            emailAddress.length());

                        StringTokenizer tokenizer = new StringTokenizer(emailDomains, ",");

                        while (tokenizer.hasMoreTokens())
                        {
                            if (modifiedDomain.equals(tokenizer.nextToken()))
                            {
                                matchingDomains.add(emailAddress);
                                break;
                            }
                        }
                    }
                    while (c.moveToNext() && matchingDomains.size() == 0);
                }
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        boolean wasAccountPresent = prefs.getBoolean(PREF_KEY_EMAIL_ACCOUNT_PRESENT, false);

        if (matchingDomains.size() > 0)
        {
            // A password chosen while no locked account was present is cleared
            if (hasPassword(context) && !wasAccountPresent)
            {
                clearPassword(context);
            }

            // Remember that a locked account is present
            prefs.newEditor()
                .addValue(PREF_KEY_EMAIL_ACCOUNT_PRESENT, true, 0)
                .commit();
        }
        else
        {
            if (emailCount == 0)
            {
                clearPassword(context);
            }
            else if (wasAccountPresent)
            {
                // Set the flag to inform the user of the change
                prefs.newEditor()
                    .addValue(PREF_KEY_NO_LONGER_REQUIRED, true, 0)
                    .commit();

                // If there's already an activity in place, tell the user to adjust settings
                if (currentActivity != null)
                {
                    showNoLongerRequiredDialog(currentActivity);
                }
            }

            // Clear the flag for later checks
            prefs.newEditor()
                .addValue(PREF_KEY_EMAIL_ACCOUNT_PRESENT, false, 0)
                .commit();
        }

        Z7Logger.info(TAG, "App lock requested: " + (matchingDomains.size() > 0));
    }

    /**
     * Display an error message to the user.
     *
     * @param context the <code>Context</code> in which the error message is displayed
     * @param errorMessage the error message text to display
     */
    private static void showErrorDialog(Context context, String errorMessage)
    {
        new AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(errorMessage)
            .setNeutralButton(R.string.button_ok, new AppLockNoOpClickListener())
            .create()
            .show();
    }

    /**
     * Hashes a clear text string with SHA-1.
     *
     * @param cleartext String that will be hashed
     */
    private static String sha1(String cleartext)
    {
        try
        {
            MessageDigest mdigest = MessageDigest.getInstance("SHA-1");
            mdigest.reset();
            byte[] sha1Digest = mdigest.digest(cleartext.getBytes("UTF-8"));
            return new String(sha1Digest);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new IllegalArgumentException("Unable to encrypt password so quitting app.");
        }
    }

    /**
     * Gets the locking delay in milliseconds.
     *
     * @param context the current <code>Context</code>
     * @return the locking delay in milliseconds
     */
    static long getLockDelayMillis(Context context)
    {
        Resources r = context.getResources();
        long lockDelayMins = r.getInteger(R.integer.settings_client_lock_delay);

        if (lockDelayMins <= 0)
        {
            // No positive delay configured, so use a very long delay
            lockDelayMins = 525600000L;
        }

        // Return the milliseconds
        return lockDelayMins * 60 * 1000;
    }

    /**
     * Displays an alert to the user to inform them that the application lock is no longer enforced.
     *
     * @param activity the current <code>Activity</code>
     */
    private static void showNoLongerRequiredDialog(final Activity activity)
    {
        new AlertDialog.Builder(activity)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.lockplugin_no_longer_required_dialog_title)
            .setMessage(activity.getString(R.string.lockplugin_no_longer_required_dialog_message))
            .setPositiveButton(R.string.button_general_preferences, new AppLockSettingsClickListener(activity))
            .setNeutralButton(R.string.button_ok, new AppLockDismissClickListener(activity))
            .setOnCancelListener(new AppLockCancelListener(activity))
            .create()
            .show();
    }

    /**
     * Clears and resets the prompt regarding no-longer-necessary app lock.
     *
     * @param context the current <code>Context</code>
     */
    static void resetNoLongerRequired(Context context)
    {
        clearPassword(context);
        PreferencesProvider.forGlobal(context)
            .newEditor()
            .addValue(PREF_KEY_NO_LONGER_REQUIRED, false, 0).commit();
    }
}
