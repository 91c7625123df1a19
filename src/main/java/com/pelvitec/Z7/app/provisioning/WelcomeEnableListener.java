package com.pelvitec.Z7.app.provisioning;

import android.view.View;
import android.widget.Button;

/**
 * Enables the given button and marks the terms and conditions link as visited.
 */
class WelcomeEnableListener implements View.OnClickListener {

  final ProvWelcome welcome;
  final Button button;
  
  WelcomeEnableListener(ProvWelcome welcome,Button button) {
    this.welcome = welcome;
    this.button = button;
  }

  @Override
  public void onClick(View v) {
    button.setEnabled(true);
    // The flag is static, so it is shared by every ProvWelcome instance.
    ProvWelcome.tncLinkVisited = true;
  }
}
