/*
 * Toggles whether the password field shows its text. Checked removes the transformation so the
 * characters appear as typed; unchecked restores the standard password masking.
 */
package com.pelvitec.Z7.app;

import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;

class PasswordEntryVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    final AppLockPasswordEntry entry;
    final EditText passwordField;

    PasswordEntryVisibilityListener(AppLockPasswordEntry activity, EditText passwordField) {
        this.entry = activity;
        this.passwordField = passwordField;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // A null transformation method shows the field's text unmasked.
            passwordField.setTransformationMethod(null);
        } else {
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }
}
