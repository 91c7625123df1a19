/*
 * Saves the spinner's selected position as the launch setting through PingUiCommons whenever the
 * selection changes; a cleared selection changes nothing.
 */
package com.pelvitec.app.ping;

import android.view.View;
import android.widget.AdapterView;

import com.pelvitec.Z7.app.ping.ui.PingUiCommons;

/*package*/ class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
    SpinnerSelectListener(PingSettingsScreen screen) {
        this.screen = screen;
    }

    PingSettingsScreen screen;

    /**
     * The raw position index is stored, so reordering the spinner entries changes what stored
     * values mean.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Set launch settings
        PingUiCommons.setLaunchSetting(position, screen.getApplicationContext());
    }

    public void onNothingSelected(AdapterView<?> view) {

    }

}
