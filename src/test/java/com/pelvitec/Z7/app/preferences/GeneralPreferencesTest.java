package com.pelvitec.Z7.app.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.pelvitec.Z7.app.SendLogs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The general settings open with the keys that the engine reads. */
@RunWith(RobolectricTestRunner.class)
public class GeneralPreferencesTest {

    @Test
    public void generalSettingsOpenWithTheirKeys() {
        GeneralPreferencesActivity prefs = Robolectric.buildActivity(GeneralPreferencesActivity.class).setup().get();

        ListPreference logLevel = (ListPreference) prefs.findPreference("list_log_level");
        assertNotNull(logLevel);
        // The summary shows the label of the stored level.
        assertEquals(logLevel.getEntry(), logLevel.getSummary());
        assertNotNull((CheckBoxPreference) prefs.findPreference("checkbox_beep"));
        assertNotNull(prefs.findPreference("edittext_default_path_to_save_attachments"));
    }

    @Test
    public void supportToolsOpenSendLogs() {
        GeneralPreferencesActivity prefs = Robolectric.buildActivity(GeneralPreferencesActivity.class).setup().get();

        prefs.findPreference("prefs_send_logs").performClick(prefs.getPreferenceScreen());
        assertEquals(SendLogs.class.getName(),
                shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
    }
}
