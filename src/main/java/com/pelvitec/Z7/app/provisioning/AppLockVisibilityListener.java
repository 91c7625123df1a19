/*
 * Switches both password fields of the app lock screen between masked and plain text as a checkbox
 * toggles. The two fields always change together, so they never show different states.
 */
package com.pelvitec.Z7.app.provisioning;

import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;

/**
 * App lock password visibility checkbox listener.
 */
class AppLockVisibilityListener implements CompoundButton.OnCheckedChangeListener {
  final ProvAppLock lock;
  final EditText passwordField;
  final EditText repeatField;

  AppLockVisibilityListener(
      ProvAppLock activity, EditText password, EditText repeat) {
    lock = activity;
    passwordField = password;
    repeatField = repeat;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView,
      boolean isChecked) {
    // A null transformation method shows characters as typed. When unchecked, the shared
    // PasswordTransformationMethod instance masks both fields again.
    if (isChecked) {
      passwordField.setTransformationMethod(null);
      repeatField.setTransformationMethod(null);
    } else {
      passwordField
          .setTransformationMethod(PasswordTransformationMethod.getInstance());
      repeatField
          .setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
  }
}
