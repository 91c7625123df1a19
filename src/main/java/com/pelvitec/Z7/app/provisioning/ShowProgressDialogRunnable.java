package com.pelvitec.Z7.app.provisioning;

/**
 * Posts the dialog 38 to the UI thread.
 */
class ShowProgressDialogRunnable implements Runnable {

  final ProvActivity activity;
  
  ShowProgressDialogRunnable(ProvActivity provActivity) {
    activity = provActivity;
  }
  
  /**
   * Must run on the UI thread, which is why it is posted rather than called directly.
   */
  @Override
  public void run() {
    activity.showDialog(38);
  }

}
