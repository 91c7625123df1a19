/*
 * Click handler for the buttons of the app lock password selection screen. Cancel closes the
 * screen with RESULT_CANCELED; any other button tries to save a new password. In mode 2 the
 * current password must first pass AppLock.verifyPassword; if it fails, an alert is shown and
 * nothing is saved. The new password and its repeat then go to AppLock.validateAndSetPassword. The
 * screen finishes with RESULT_OK only when that returns true; otherwise focus returns to the new
 * password field.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valrevio.Z7.R;

class PasswordSelectionClickListener implements View.OnClickListener {
    final AppLockPasswordSelection passwordSelection;

    PasswordSelectionClickListener(AppLockPasswordSelection passwordSelection) {
        this.passwordSelection = passwordSelection;
    }

    @Override
    public void onClick(View v) {
        // Compares view identity, so every button other than the cancel button counts as save.
        if ((Button) v == (Button) passwordSelection.findViewById(R.id.button_cancel)) {
            // cancel is clicked
            passwordSelection.setResult(Activity.RESULT_CANCELED);
            passwordSelection.finish();
        } else {
            if (passwordSelection.mode == 2) {
                EditText passwordText = (EditText) passwordSelection
                        .findViewById(R.id.current_password);
                String passwordData = passwordText.getText().toString();
                if (!AppLock.verifyPassword(passwordSelection, passwordData)) {
                    passwordText.requestFocus();
                    String errorMessage = passwordSelection
                            .getString(R.string.lockplugin_error_invalid_current_password);

                    new AlertDialog.Builder(passwordSelection)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(errorMessage)
                            .setNeutralButton(R.string.button_ok, new NoOpClickListener(this))
                            .create().show();
                    // Returns early so a failed check never reaches the save step, and focus stays
                    // on the current password field.
                    return;
                }
            }

            // save/ok is clicked
            String password = ((EditText) passwordSelection.findViewById(R.id.password)).getText()
                    .toString();
            String passwordRepeat = ((EditText) passwordSelection.findViewById(R.id.password_repeat)).getText().toString();
            boolean validInput = AppLock.validateAndSetPassword(passwordSelection, password, passwordRepeat, false);
            if (validInput) {
                passwordSelection.setResult(Activity.RESULT_OK);
                passwordSelection.finish();
            } else {
                ((EditText) passwordSelection.findViewById(R.id.password)).requestFocus();
            }
        }
    }

}
