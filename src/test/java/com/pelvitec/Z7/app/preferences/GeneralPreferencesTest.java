package com.pelvitec.Z7.app.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.pelvitec.Z7.app.FileBrowserActivity;
import com.pelvitec.Z7.app.FileBrowserPreference;
import com.pelvitec.Z7.app.SendLogs;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.valrevio.Z7.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** The general settings open with the keys that the engine reads; the attachments folder is chosen in the file browser. */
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

    @Test
    public void attachmentsFolderIsChosenInTheBrowser() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File saved = new File(Environment.getExternalStorageDirectory(), "Saved");
        assertTrue(saved.mkdirs());
        GeneralPreferencesActivity prefs = Robolectric.buildActivity(GeneralPreferencesActivity.class).setup().get();
        FileBrowserPreference folder = (FileBrowserPreference) prefs.findPreference("edittext_default_path_to_save_attachments");

        // the browser opens in insertion mode: it offers Save of the folder shown, also an empty one
        folder.performClick(prefs.getPreferenceScreen());
        ShadowActivity.IntentForResult browse = shadowOf(prefs).getNextStartedActivityForResult();
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, new Intent(browse.intent)).setup().get();
        ListView files = browser.getListView();
        for (int i = 0; i < files.getCount(); i++) {
            if (saved.equals(files.getAdapter().getItem(i))) {
                files.performItemClick(files.getAdapter().getView(i, null, files), i, i);
            }
        }
        assertEquals(0, saved.list().length);
        MenuBuilder menu = new MenuBuilder(browser);
        browser.onCreateOptionsMenu(menu);
        browser.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.save).isVisible());
        browser.onMenuItemSelected(0, menu.findItem(R.id.save));
        shadowOf(prefs).receiveResult(browse.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());

        assertEquals("Saved", PreferencesProvider.forGlobal(prefs).getString("edittext_default_path_to_save_attachments", null));
        assertEquals(saved, folder.getFolder());
    }
}
