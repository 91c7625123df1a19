/*
 * Receives provisioning messages on this handler's thread, passes each one to the activity's
 * handleProvisioningMessage, then adds handling for two message kinds. Messages that arrive once
 * the activity is finishing are logged and dropped. A provisioning failure becomes subject,
 * message, action and dialog-type entries in the message's own data bundle. That bundle is then
 * handed to startErrorActivity after progress stops.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Main handler of the Provisioning Activity messages.
 * It is initialized with the Provisioning Activity and
 * can handle messages, unless the activity itself isFinishing.
 */
class ProvActivityHandler extends Handler {
  final ProvActivity activity;

  ProvActivityHandler(ProvActivity activity) {
    this.activity = activity;
  }

  public void handleMessage(Message msg) {
    Z7Logger.finest("ProvActivity:" + activity.getClass().getSimpleName(),
        "handler:" + msg);

    // Without this check, the code below would build dialogs or start activities from an activity
    // that is already closing.
    if (activity.isFinishing()) {
      Z7Logger.warning("ProvActivity", "Message undelivered. Reason: Activity "
          + activity.getComponentName() + " isFinishing.");

      return;
    }

    // handleProvisioningMessage always runs first. The branches below only add handling for message 93 and
    // provisioning failures.
    activity.handleProvisioningMessage(msg);
    if (msg.what == 93) {
      // Message 93 shows an info dialog titled menu_item_about whose OK button only closes it,
      // then stops progress.
      new AlertDialog.Builder(activity).setIcon(
          android.R.drawable.ic_menu_info_details).setTitle(
          R.string.menu_item_about)

      .setMessage("xxx")

      .setPositiveButton(R.string.button_ok, null).create().show();

      activity.stopProgress();
    } else if (msg.what == CallbackType.Z7_CALLBACK_PROVISIONING_FAILED
        .getId()) {
      Bundle data = msg.getData();
      // Read with getInt, so a missing result key gives 0.
      int result = data.getInt("result");
      ErrorResult errorResult = (ErrorResult) (data
          .getParcelable("errorResult"));
      // With an ErrorResult, the title comes from its error code and the message also uses the ISP
      // brand. Without one, both title and text come from the plain result code.
      if (errorResult != null) {
        String ispBrand = data.getString("ispBrand");
        data.putString("subject",
            activity.stringResources.getErrorTitle(errorResult.getErrorCode().intValue()));
        data.putString("message",
            activity.stringResources.getErrorMessage(errorResult, ispBrand));
      } else {
        data.putString("subject", activity.stringResources.getErrorTitle(result));
        data.putString("message", activity.stringResources.getErrorText(result));
      }
      // msg.getData() returns this same bundle, so the entries added here reach startErrorActivity
      // below.
      data.putInt("action", result);
      data.putInt("EXTRA_DIALOG_TYPE", 1);
      Z7Logger.info("ProvActivity:" + activity.getClass().getSimpleName(),
          "starting erroractivity");
      activity.stopProgress();
      activity.startErrorActivity(msg.getData());
    }
  }

}
