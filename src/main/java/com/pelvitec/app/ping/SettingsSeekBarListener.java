/*
 * Keeps the opacity bar within 10 to 255 and applies in-range values to the settings screen.
 */
package com.pelvitec.app.ping;

import android.widget.SeekBar;

/*package*/ class SettingsSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    SettingsSeekBarListener(PingSettingsScreen screen) {
        this.screen = screen;
    }

    PingSettingsScreen screen;

    /**
     * Out-of-range values are snapped back with setProgress, which calls this method again with
     * the clamped value. setOpacity then runs on that second call; for example, 5 becomes 10.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (progress > 255) {
            screen.opacitySeekBar.setProgress(255);
        } else if (progress < 10) {
            screen.opacitySeekBar.setProgress(10);
        } else {
            screen.setOpacity(progress);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
