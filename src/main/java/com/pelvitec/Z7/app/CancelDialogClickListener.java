/*
 * Button handler that cancels its dialog, letting any cancel listener on that dialog react.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

final class CancelDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
