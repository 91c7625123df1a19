/*
 * Checkbox listener for the password selection screen that shows or hides the new, repeat and
 * current password fields together, keeping all three in the same state.
 */
package com.pelvitec.Z7.app;

import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;

class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    final AppLockPasswordSelection passwordSelection;
    final EditText passwordField;
    final EditText passwordRepeatField;
    final EditText currentPasswordField;

    PasswordVisibilityListener(AppLockPasswordSelection passwordSelection, EditText passwordField,
            EditText passwordRepeatField, EditText currentPasswordField) {
        this.passwordSelection = passwordSelection;
        this.passwordField = passwordField;
        this.passwordRepeatField = passwordRepeatField;
        this.currentPasswordField = currentPasswordField;
    }

    /**
     * Called when the checked state of a compound button has changed.
     * 
     * @param buttonView The compound button view whose state has changed.
     * @param isChecked The new checked state of buttonView.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // A null transformation method shows the typed characters as plain text; all three
            // fields switch at once so they never disagree.
            passwordField.setTransformationMethod(null);
            passwordRepeatField.setTransformationMethod(null);
            currentPasswordField.setTransformationMethod(null);
        } else {
            // Restores masking with the shared PasswordTransformationMethod instance. Only the
            // display changes: the text in each field stays as typed, so toggling back and forth
            // loses nothing.
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordRepeatField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            currentPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }
}
