package com.pelvitec.Z7.app.provisioning;

/**
 *  Runs the progress task of the Provisioning Activity.
 */
class ActivityTaskRunner implements Runnable {
  final ProvActivity activity;
  
  ActivityTaskRunner(ProvActivity provActivity) {
    activity = provActivity;
  }
  
  /**
   * Runs whatever progressTask the activity holds when run, not at construction.
   */
  @Override
  public void run() {
    this.activity.progressTask.run();
  }
}
