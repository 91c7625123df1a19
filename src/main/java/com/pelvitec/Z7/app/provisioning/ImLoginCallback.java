package com.pelvitec.Z7.app.provisioning;

import android.widget.CompoundButton;

/** Hears changes of the IM sign-in options on the login screen. */
class ImLoginCallback implements CompoundButton.OnCheckedChangeListener {
  final ProvLogin login;

  ImLoginCallback(ProvLogin login) {
    this.login = login;
  }

  @Override
  public void onCheckedChanged(CompoundButton button, boolean isChecked) {
    if (login.imSettingsHelper != null) {
      login.imSettingsHelper.onOptionChanged(button, isChecked);
    }
  }
}
