/*
 * Opens the settings screen for a result with request code 2, then hides the home screen's main
 * layout right after starting it.
 */
package com.pelvitec.app.ping;

import android.content.Intent;
import android.view.View;

import com.valrevio.Z7.R;

/*package*/ class SettingsClickListener implements View.OnClickListener {

    SettingsClickListener(PingHomeScreen screen) {
        this.homeScreen = screen;
    }

    PingHomeScreen homeScreen;

    public void onClick(View v) {
        Intent settings = new Intent(homeScreen.getApplicationContext(), PingSettingsScreen.class);
        homeScreen.startActivityForResult(settings, 2);
        homeScreen.findViewById(R.id.main_screen_layout).setVisibility(View.GONE);
    }
}
