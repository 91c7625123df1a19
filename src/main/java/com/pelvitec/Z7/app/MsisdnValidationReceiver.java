/*
 * Broadcast receiver that tells the home activity MSISDN validation is blocked. It reacts only to
 * the MSISDN_VALIDATION_STATE action when the validation_blocked extra is true.
 */
package com.pelvitec.Z7.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MsisdnValidationReceiver extends BroadcastReceiver {
    final AbstractHomeActivity activity;

    MsisdnValidationReceiver(AbstractHomeActivity activity) {
      this.activity = activity;
    }

    @Override public void onReceive(Context context, Intent intent) {
      if ("com.valrevio.Z7.MSISDN_VALIDATION_STATE".equals(intent.getAction())) {
        // A missing extra defaults to false, so nothing happens.
        if (intent.getBooleanExtra("validation_blocked", false)) {
          activity.onMsisdnValidationBlocked();
        }
      }
    }
  }
