package com.pelvitec.app.ping;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;

import com.pelvitec.Z7.app.ping.ui.PingUiCommons;
import com.valrevio.Z7.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The contacts hub settings open and keep the chosen transparency, within its bounds. */
@RunWith(RobolectricTestRunner.class)
public class PingSettingsScreenTest {

    @Test
    public void transparencyIsStoredAndKeptWithinBounds() {
        PingSettingsScreen screen = Robolectric.buildActivity(PingSettingsScreen.class).setup().get();
        SeekBar opacity = (SeekBar) screen.findViewById(R.id.opacity_seekBar);

        opacity.setProgress(100);
        assertEquals(100, PingUiCommons.getTransparency(screen));

        // Below the lowest value the bar is put back to 10.
        opacity.setProgress(5);
        assertEquals(10, opacity.getProgress());
        assertEquals(10, PingUiCommons.getTransparency(screen));
    }
}
