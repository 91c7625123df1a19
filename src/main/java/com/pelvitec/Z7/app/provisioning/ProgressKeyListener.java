/*
 * Consumes release of the search key on a dialog so the key has no effect there. Every other key,
 * and the search key's press, is left to the dialog's default handling.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Dialog key events listener.
 */
class ProgressKeyListener implements DialogInterface.OnKeyListener {
  final ProvWebDisclaimer disclaimer;

  ProgressKeyListener(ProvWebDisclaimer provWebDisclaimer) {
    disclaimer = provWebDisclaimer;
  }

  /**
   * Eats search key release events (#84).
   */
  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    boolean keyUp = event.getAction() == KeyEvent.ACTION_UP;
    // Only ACTION_UP is consumed, so ACTION_DOWN for the search key still returns false.
    if (keyUp) {
      switch (keyCode) {
      case KeyEvent.KEYCODE_SEARCH:
        return true;
      }
    }
    return false;
  }
}
