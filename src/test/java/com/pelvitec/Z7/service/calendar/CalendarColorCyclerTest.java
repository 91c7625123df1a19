package com.pelvitec.Z7.service.calendar;

import static org.junit.Assert.assertEquals;

import com.pelvitec.Z7.common.config.PreferenceStore;
import com.pelvitec.Z7.common.config.StringSetting;
import com.pelvitec.Z7.service.settings.PreferencesFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * New calendars get their colours round-robin from the client's preference store, as the client
 * context builds the cycler; the rotation is saved, so a restarted engine goes on where it stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarColorCyclerTest {

    @Test
    public void coloursRotateAndTheOrderSurvivesARestart() {
        PreferenceStore store = new PreferenceStore(
                PreferencesFactory.getClientPreferences(RuntimeEnvironment.getApplication(), 0));
        assertEquals("#00cc3333", new CalendarColorCycler(store).nextColor());

        store.writeSetting(new StringSetting("calendar_colors"), "#ff0000|#00ff00|#0000ff");
        ShadowLooper.idleMainLooper();
        CalendarColorCycler cycler = new CalendarColorCycler(store);
        assertEquals("#ff0000", cycler.nextColor());
        assertEquals("#00ff00", cycler.nextColor());
        ShadowLooper.idleMainLooper();

        assertEquals("#0000ff", new CalendarColorCycler(store).nextColor());
        ShadowLooper.idleMainLooper();
        assertEquals("#ff0000", new CalendarColorCycler(store).nextColor());
    }
}
