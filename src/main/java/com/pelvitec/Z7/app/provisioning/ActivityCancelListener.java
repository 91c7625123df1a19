/*
 * Finishes the ProvActivity held since construction whenever the dialog it is registered on is
 * cancelled, for example by the back key.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

/**
 * Provisioning Activity cancel event listener. Finishes the activity.
 */
class ActivityCancelListener implements DialogInterface.OnCancelListener {
  final ProvActivity activity;
  ActivityCancelListener(ProvActivity provActivity) {
    activity = provActivity;
  }
  
  @Override
  public void onCancel(DialogInterface dialog) {
    activity.finish();
  }
}
