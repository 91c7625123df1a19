/*
 * Closes the settings screen when the bound view is clicked.
 */
package com.pelvitec.app.ping;

import android.view.View;

/*package*/ class CloseClickListener implements View.OnClickListener {

    CloseClickListener(PingSettingsScreen screen) {
        this.screen = screen;
    }

    PingSettingsScreen screen;

    public void onClick(View v) {
        screen.finish();
    }

}
