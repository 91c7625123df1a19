/*
 * When the dialog it listens to is cancelled, calls stopProgress on the ProvActivity given to its
 * constructor, which it keeps for its whole lifetime.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

/**
 * Dialog "OnCancel" listener for the Provisioning Activity.
 */
class ActivityCancelHandler implements DialogInterface.OnCancelListener {
  final ProvActivity activity;
  
  ActivityCancelHandler(ProvActivity provActivity) {
    activity = provActivity;
  }
  
  @Override
  public void onCancel(DialogInterface dialog) {
    activity.stopProgress();
  }
}
