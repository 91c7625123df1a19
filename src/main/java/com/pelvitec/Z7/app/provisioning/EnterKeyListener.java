package com.pelvitec.Z7.app.provisioning;

import android.view.KeyEvent;
import android.view.View;

/** Key listener that triggers the next action when Enter is pressed. */
class EnterKeyListener implements View.OnKeyListener {
  final ProvLogin login;

  EnterKeyListener(ProvLogin login) {
    this.login = login;
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Only ACTION_DOWN triggers, so one Enter press acts once. Returning false leaves the key to
    // the view's normal handling.
    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
      // Enter pressed -> move to next
      login.getNextClickListener().onClick(null);
    }
    return false;
  }
}
