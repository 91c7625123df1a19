/*
 * Lets the user choose or change the app lock password. onCreate picks one of three modes, and
 * setupViews uses that mode to decide which fields and buttons to show. The requirement hint comes
 * from getPasswordSuggestion, which builds it from integer settings and string templates. Both
 * buttons share one click listener, which gets this activity, and mode is package-visible.
 */
package com.pelvitec.Z7.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valrevio.Z7.R;

/**
 * Allows the user to enter or change the app lock password.
 */
public class AppLockPasswordSelection extends Z7AppBaseActivity {
   public static String TAG = "AppLockPasswordSelection";

   private static final int OPTIMAL = 0;
   private static final int SETTINGS = 1;
   private static final int CHANGE_PASSWORD = 2;

   private View.OnClickListener buttonListener = new PasswordSelectionClickListener(
           this);

   int mode;

   @Override
   protected void onCreate(Bundle savedState) {
      super.onCreate(savedState);

      // The order matters here: a required setup wins over any intent extra. If no branch matches,
      // mode stays at its default 0, which is OPTIMAL.
      if (AppLock.isPasswordSetupRequired(this)) {
         mode = OPTIMAL;
      } else if (getIntent().getBooleanExtra(
              "extra_launch_type_general_settings", false)) {
         mode = SETTINGS;
      } else if (getIntent().getBooleanExtra(
              "extra_launch_type_change_password", false)) {
         mode = CHANGE_PASSWORD;
         // appLockEnabled is set only when changing the password; a lock must already exist to
         // change it.
         appLockEnabled = true;
      }

      setupViews();
   }

   /**
    * Displays the UI widgets and prepares for input.
    */
   private void setupViews() {
      setContentView(R.layout.app_lock_password_selection);

      TextView heading = (TextView) findViewById(R.id.password_selection_heading);
      TextView currentLabel = (TextView) findViewById(R.id.current_password_label);
      EditText currentPassword = (EditText) findViewById(R.id.current_password);
      TextView passwordLabel = (TextView) findViewById(R.id.password_label);
      EditText selectionPassword = (EditText) findViewById(R.id.password);
      EditText selectionRepeat = (EditText) findViewById(R.id.password_repeat);

      currentPassword.addTextChangedListener(new PeriodSpaceTextWatcher());
      selectionPassword.addTextChangedListener(new PeriodSpaceTextWatcher());
      selectionRepeat.addTextChangedListener(new PeriodSpaceTextWatcher());

      // The current-password label and field are shown only in change mode; in the other modes
      // they keep the visibility set in the layout.
      if (mode == CHANGE_PASSWORD) {
         currentLabel.setVisibility(View.VISIBLE);
         currentPassword.setVisibility(View.VISIBLE);

         // Initial focus to current password for change password
         currentPassword.requestFocus();

         heading.setText(R.string.lockplugin_change_password_heading);
         passwordLabel.setText(R.string.lockplugin_new_password_label);
      } else {
         // Initial focus to new password if no current needed
         selectionPassword.requestFocus();
         // The heading says the password is required only when a locked email account is recorded;
         // otherwise it calls the password optional.
         if (AppLock.hasLockedEmailAccount(this)) {
            heading.setText(R.string.lockplugin_select_password_required_heading);
         } else {
            heading.setText(R.string.lockplugin_select_password_optional_heading);
         }
      }

      TextView suggestion = (TextView) findViewById(R.id.password_selection_suggestion);
      suggestion.setText(getPasswordSuggestion(this));

      Button goodButton = (Button) findViewById(R.id.button_ok);
      Button negativeButton = (Button) findViewById(R.id.button_cancel);

      goodButton.setOnClickListener(buttonListener);
      negativeButton.setOnClickListener(buttonListener);

      goodButton.setVisibility(View.VISIBLE);

      // Cancel is made visible only in the settings and change modes; in OPTIMAL mode its layout
      // visibility is left as it is.
      if (mode == SETTINGS) {
         negativeButton.setVisibility(View.VISIBLE);
      } else if (mode == CHANGE_PASSWORD) {
         negativeButton.setVisibility(View.VISIBLE);
      }
      CheckBox visibility = (CheckBox) findViewById(R.id.password_visibility);
      // One listener toggles visibility for all three password fields together.
      visibility.setOnCheckedChangeListener(new PasswordVisibilityListener(
              this, currentPassword, selectionPassword, selectionRepeat));
   }

   /**
    * Gets the password suggestion string for the current application context.
    * 
    * @param context
    *           the application <code>Context</code>
    */
   public static String getPasswordSuggestion(Context context) {
      Resources r = context.getResources();
      int minPasswordLength = r
              .getInteger(R.integer.settings_client_password_min_length);

      String suggestion;
      // Without a locked account, only the optional suggestion is used and the numeral and letter
      // settings are not read.
      if (AppLock.hasLockedEmailAccount(context)) {
         int minNumerals = r
              .getInteger(R.integer.settings_client_password_minimum_numerals_required);
         // Each phrase stays null when its minimum is 0 or below, and a null phrase drops that
         // part of the hint.
         String numbers = null;
         if (minNumerals == 1) {
            numbers = context
              .getString(R.string.lockplugin_select_password_required_suggestion_number);
         } else if (minNumerals > 1) {
            numbers = context
              .getString(R.string.lockplugin_select_password_required_suggestion_numbers)
              .replace("{0}", minNumerals + "");
         }

         int minLetters = r
              .getInteger(R.integer.settings_client_password_minimum_letters_required);
         String letters = null;
         if (minLetters == 1) {
            letters = context
              .getString(R.string.lockplugin_select_password_required_suggestion_letter);
         } else if (minLetters > 1) {
            letters = context
              .getString(R.string.lockplugin_select_password_required_suggestion_letters)
              .replace("{0}", minLetters + "");
         }

         // With both phrases, template _2 gets numbers in {1} and letters in {2}. For example, 2
         // numerals and 1 letter give the plural numbers phrase with {0}=2 plus the singular
         // letter phrase.
         if (numbers != null) {
            if (letters != null) {
               suggestion = context
                 .getString(R.string.lockplugin_select_password_required_suggestion_2)
                 .replace("{2}", letters);
            } else {
               suggestion = context
                 .getString(R.string.lockplugin_select_password_required_suggestion_1);
            }
            suggestion = suggestion.replace("{1}", numbers);
         } else {
            if (letters != null) {
               suggestion = context
                 .getString(R.string.lockplugin_select_password_required_suggestion_1);
               // For letters only, template _1 is reused, with the letter phrase in {1}.
               suggestion = suggestion.replace("{1}", letters);
            } else {
               suggestion = context
                 .getString(R.string.lockplugin_select_password_required_suggestion);
            }
         }
      } else {
         suggestion = context
           .getString(R.string.lockplugin_select_password_optional_suggestion);
      }

      // {0} is replaced last, with the minimum length. The plural phrases have already had their
      // own {0} replaced, so this replace does not change their counts.
      return suggestion.replace("{0}", minPasswordLength + "");
   }
}
