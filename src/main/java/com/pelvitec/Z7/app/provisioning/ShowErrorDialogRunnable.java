package com.pelvitec.Z7.app.provisioning;

/**
 * Posts the dialog 9 to the UI thread.
 */
class ShowErrorDialogRunnable implements Runnable {

  final ProvActivity activity;
  
  ShowErrorDialogRunnable(ProvActivity provActivity) {
    activity = provActivity;
  }
  
  /**
   * Must run on the UI thread, which is why it is posted rather than called directly.
   */
  @Override
  public void run() {
    activity.showDialog(9);
  }

}
