/*
 * Finishes the ProvActivity passed to its constructor when any button of its dialog is clicked;
 * the which argument is ignored.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

class ActivityCloseListener implements android.content.DialogInterface.OnClickListener {
  final ProvActivity activity;
  ActivityCloseListener(ProvActivity provActivity) {
    activity = provActivity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.finish();
  }
}
