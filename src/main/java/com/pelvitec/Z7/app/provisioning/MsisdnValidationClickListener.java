/*
 * Dialog button listener that ignores which button was pressed and always calls onTryAgainPressed
 * on the MsisdnValidationActivity it was built with.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;

/**
 * Dialog click listener that lets {@link MsisdnValidationActivity} try again.
 */
class MsisdnValidationClickListener implements DialogInterface.OnClickListener {
  final MsisdnValidationActivity activity;
  
  MsisdnValidationClickListener(MsisdnValidationActivity activity) {
    this.activity = activity; 
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.onTryAgainPressed();
  }

}
