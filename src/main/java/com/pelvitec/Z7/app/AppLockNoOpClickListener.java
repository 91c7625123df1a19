/*
 * Dialog button listener whose click adds no action of its own.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

final class AppLockNoOpClickListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
    }
}
