package com.pelvitec.Z7.app.provisioning;

import android.widget.CompoundButton;

/**
 * Listener that will enable/disable the accept button based
 * on user confirmation to accept the disclaimer.
 */
class DisclaimerCheckListener implements
    android.widget.CompoundButton.OnCheckedChangeListener {
  final ProvWebDisclaimer disclaimer;
  
  DisclaimerCheckListener(ProvWebDisclaimer provWebDisclaimer) {
    disclaimer = provWebDisclaimer;
  }

  /**
   * The accept button follows the checkbox: checked enables it, and unchecked disables it again.
   */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    disclaimer.acceptButton.setEnabled(isChecked);
  }
}
