package com.pelvitec.Z7.app.provisioning;

/**
 * Posted to move on to the next welcome screen.
 */
class WelcomeRunnable implements Runnable {
  final WelcomeClickListener listener; 
  WelcomeRunnable(WelcomeClickListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    // Reaches the activity through the listener that posted this runnable.
    listener.welcome.goToNextScreen();
  }
}
