package com.pelvitec.Z7.app.provisioning;

import android.view.View;

/**
 * Welcome screen click listener.
 */
class WelcomeClickListener implements View.OnClickListener {

  final ProvWelcome welcome;
  
  WelcomeClickListener(ProvWelcome provWelcome) {
    welcome = provWelcome;
  }

  @Override
  public void onClick(View v) {
    // If another enabled page follows, it is shown. Otherwise, the next screen is posted to the
    // handler rather than run inline.
    if(welcome.moveToPage(false)) {
      welcome.updatePageContent();
    } else {
      Runnable task = new WelcomeRunnable(this);
      welcome.handler.post(task);
    }
  }
}
