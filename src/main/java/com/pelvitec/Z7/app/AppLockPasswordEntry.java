/*
 * Prompts for the stored app lock password and keeps a failure count in the global preference
 * "invalid_password_entry_attempts", so the count carries over between launches of this screen.
 * onCreate wires both buttons to one shared click listener and may open a warning dialog at once
 * if the stored count equals the configured pocket-entry threshold. validatePassword checks the
 * entry with AppLock.verifyPassword. On success it resets the count; on failure it increments it,
 * warns, and at the configured limit calls onAttemptsExhausted. That method calls
 * AccountController's removeAccounts, resets the count and clears the stored password. goToInbox
 * opens the Provisioning screen and finishes this one with RESULT_CANCELED.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.Z7.shared.PreferencesProvider;

/**
 * Prompts for the app lock password and performs validation. After excessive failure attempts, locked email accounts
 * are deleted.
 */
public class AppLockPasswordEntry
    extends Z7AppBaseActivity
{
    public static String TAG = "AppLockPasswordEntry";

    /** Listener attached to button clicks */
    private View.OnClickListener okCancelListener = new PasswordEntryClickListener(this);

    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        setContentView(R.layout.app_lock_password_entry);

        // Set up the ok/cancel buttons
        Button goodButton = (Button) findViewById(R.id.button_ok);
        Button badButton  = (Button) findViewById(R.id.button_cancel);

        goodButton.setOnClickListener(okCancelListener);
        badButton.setOnClickListener(okCancelListener);

        final EditText password = (EditText) findViewById(R.id.password);
        password.addTextChangedListener(new PeriodSpaceTextWatcher());
        final CheckBox visibility = (CheckBox) findViewById(R.id.password_visibility);
        // The visibility listener is given the password field it acts on.
        visibility.setOnCheckedChangeListener(new PasswordEntryVisibilityListener(this, password));

        // Runs on every creation, but a dialog appears only when the saved failure count exactly
        // matches the threshold.
        showPocketEntryWarning();
    }

    /**
     * Validates the supplied password against the valid password.
     */
    final boolean validatePassword()
    {
        String enteredPassword = ((EditText) findViewById(R.id.password)).getText().toString();
        Z7Preferences prefs = PreferencesProvider.forGlobal(this);

        // verifyPassword hashes the entry with SHA-1 and compares it with the Base64-decoded
        // stored hash; it is false when no password is stored.
        if (AppLock.verifyPassword(this, enteredPassword))
        {
            // Successful validation reset the failed attempts counter
            prefs.newEditor()
                .addValue("invalid_password_entry_attempts", 0, 0)
                .commit();

            return true;
        }
        else
        {
            // Increment failed attempts
            int attempts = prefs.getInt("invalid_password_entry_attempts", 0) + 1;
            // The count is committed before the limit is checked, so a failure still counts if the
            // screen is closed while the error dialog is showing.
            prefs.newEditor()
                .addValue("invalid_password_entry_attempts", attempts, 0)
                .commit();

            // Remove the accounts for repeated failure
            Resources r = getResources();
            String errorMessage;
            int attemptsBeforeAccountsDeleted = r.getInteger(R.integer.settings_client_attempts_before_accounts_deleted);
            // Equality, not >=, decides the limit. With a limit of 5, failures 1 to 3 show the
            // remaining-attempts message, failure 4 shows the last-chance message, and failure 5
            // removes the accounts. A limit of 0 or below is never reached, because the count
            // starts at 1.
            if (attempts == attemptsBeforeAccountsDeleted)
            {
                onAttemptsExhausted();
            }
            else
            {
                if (attempts == attemptsBeforeAccountsDeleted - 1)
                {
                    errorMessage = r.getString(
                        R.string.lockplugin_error_last_passwords_dont_match);
                }
                else
                {
                    // {0} becomes the number of attempts left; for example, with a limit of 5 and
                    // 2 failures it shows 3.
                    errorMessage = r.getString(
                        R.string.lockplugin_error_passwords_dont_match).replace(
                        "{0}", (attemptsBeforeAccountsDeleted - attempts) + "");
                }
                new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(errorMessage)
                    .setNeutralButton(R.string.button_ok, new PasswordEntryOkListener(this))
                    .setOnCancelListener(new PocketEntryWarningCancelListener(this))
                    .create()
                    .show();
            }

            // Every failure returns false, whether it showed the error dialog or removed the
            // accounts.
            return false;
        }
    }

    /**
     * Delivers the user to the inbox.
     */
    final void goToInbox()
    {
        // The "filter" value 1 and the "prov_go_to_inbox" flag tell Provisioning to open the
        // inbox; FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing instance in the
        // task.
        Intent inboxIntent = new Intent(this, Provisioning.class);
        inboxIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                             Intent.FLAG_ACTIVITY_CLEAR_TOP);
        inboxIntent.putExtra("filter",
                         1);
        inboxIntent.putExtra("prov_go_to_inbox", true);

        startActivity(inboxIntent);
        // AppLock starts this screen with startActivityForResult, so the caller receives
        // RESULT_CANCELED, not RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Removes the locked accounts for excessive password entry failures.
     */
    private void onAttemptsExhausted()
    {
        // Remove the accounts
        AccountController.getInstance(this).removeAccounts();
        // Resetting the count means the next lock starts with the full number of attempts.
        PreferencesProvider.forGlobal(this)
            .newEditor()
            .addValue("invalid_password_entry_attempts", 0, 0).commit();

        // With the password cleared, hasPassword is false. The next resume check then asks for
        // password setup only if a locked email account is still recorded.
        AppLock.clearPassword(this);

        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.lockplugin_error_email_accounts_deleted_dialog_title)
            .setMessage(R.string.lockplugin_error_email_accounts_deleted_dialog_message)
            .setNeutralButton(R.string.button_ok, new PasswordEntryNegativeListener(this))
            .setOnCancelListener(new PasswordEntryCancelListener(this))
            .create()
            .show();
    }

    /**
     * After a configured number of failed password entries, this displays a warning about accidental entry, such as
     * with the phone in the user's pocket.
     */
    final void showPocketEntryWarning()
    {
        Z7Preferences prefs = PreferencesProvider.forGlobal(this);
        int invalidAttempts = prefs.getInt("invalid_password_entry_attempts", 0);

        Resources r = getResources();
        int attemptsBeforePocketEntryDialog = r.getInteger(R.integer.settings_client_attempts_before_pocket_entry_dialog);

        // A threshold of 0 or below turns the warning off. With a threshold of 3, the dialog
        // appears when the count is exactly 3, but not at 2 or 4.
        if (attemptsBeforePocketEntryDialog > 0 && invalidAttempts == attemptsBeforePocketEntryDialog)
        {
            // Now prompt them
            LayoutInflater inflater = LayoutInflater.from(this);
            // The layout is inflated with no parent; its text_entry view goes to
            // EmailCheckClickListener, which handles the OK press.
            View layout = inflater.inflate(R.layout.app_lock_avoid_pocket_entry, null);
            TextView textEntry = (TextView) layout.findViewById(R.id.text_entry);

            new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.lockplugin_avoid_pocket_entry_dialog_title)
                .setMessage(R.string.lockplugin_avoid_pocket_entry_dialog_message)
                .setView(layout)
                .setNeutralButton(R.string.button_ok, new EmailCheckClickListener(this, textEntry))
                .setNegativeButton(R.string.button_cancel, new PasswordEntryCancelButtonListener(this))
                .setOnCancelListener(new PasswordEntryDismissFinishListener(this))
                .create()
                .show();

        }
    }
}
