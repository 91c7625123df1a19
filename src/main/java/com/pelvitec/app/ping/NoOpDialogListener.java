/*
 * Dialog button handler that does nothing, so pressing the button only dismisses the dialog
 * through the platform's default behaviour.
 */
package com.pelvitec.app.ping;

import android.content.DialogInterface;

/*package*/ class NoOpDialogListener implements DialogInterface.OnClickListener {

    NoOpDialogListener(PingHomeScreen screen) {
        this.homeScreen = screen;
    }

    PingHomeScreen homeScreen;

    public void onClick(DialogInterface dialog, int which) {
    }

}
