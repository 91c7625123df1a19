/*
 * Click handler for the OK button of the invalid-password alert. It does nothing itself, so the
 * alert just closes on the click.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    final PasswordSelectionClickListener clickHandler;

    NoOpClickListener(PasswordSelectionClickListener clickHandler) {
        this.clickHandler = clickHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
