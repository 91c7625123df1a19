package com.pelvitec.Z7.app.preferences;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.pelvitec.Z7.app.im.ImScreensWithEngineTest;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.contact.ClientContext;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The general and the IM account settings with the engine: what the user changes on the screen is
 * kept in the engine's settings of the app's client or of the account, where the engine reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesWithEngineTest extends WithEngine {

    private Application app;
    private ClientContext client;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        client = EngineProcess.start(app);
    }

    /** The next test's Application starts before its @Before: the engine's accounts and caches go now. */
    @After
    public void newProcessForTheNext() throws Exception {
        if (client != null) {
            client.getAccountList().clearAccounts();
        }
    }

    /** Polls the store until the key has the value, for up to 5 s. */
    private static boolean reads(Z7Preferences store, String key, Object value) throws InterruptedException {
        for (int i = 0; i < 100 && !String.valueOf(value).equals(String.valueOf(store.getAll().get(key))); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return String.valueOf(value).equals(String.valueOf(store.getAll().get(key)));
    }

    @Test
    public void settingsChangedOnTheScreenAreReadByTheEngine() throws Exception {
        ActivityController<GeneralPreferencesActivity> screen = Robolectric.buildActivity(
                GeneralPreferencesActivity.class, new Intent(app, GeneralPreferencesActivity.class)).setup();
        ((CheckBoxPreference) screen.get().findPreference("checkbox_beep")).setChecked(true);
        ((ListPreference) screen.get().findPreference("pref_encoding")).setValue("ISO-8859-1");
        ((ListPreference) screen.get().findPreference("list_log_level")).setValue("6");
        screen.pause().stop().destroy();

        Z7Preferences engine = PreferencesFactory.getClientPreferences(app, 1);
        assertTrue(reads(engine, "pref_encoding", "ISO-8859-1"));
        assertTrue(reads(engine, "checkbox_beep", true));
        assertTrue(reads(engine, "list_log_level", "6"));
    }

    @Test
    public void imAccountAlertsChangedOnTheScreenAreReadByTheEngine() throws Exception {
        int accountId = ImScreensWithEngineTest.imAccount(app, client);
        // The sign-in options that the IM login hands the engine with the new account.
        PreferencesFactory.getAccountPreferences(app, accountId, 1).newEditor()
                .addBoolean("checkbox_save_password", true).addBoolean("checkbox_auto_sign_in", true).commit();
        ActivityController<ImAccountPreferencesActivity> screen = Robolectric.buildActivity(ImAccountPreferencesActivity.class,
                new Intent(app, ImAccountPreferencesActivity.class).putExtra("account_id", accountId)).setup();
        ((CheckBoxPreference) screen.get().findPreference("checkbox_new_message_notification")).setChecked(true);
        ((CheckBoxPreference) screen.get().findPreference("checkbox_vibrate")).setChecked(true);
        screen.pause().stop().destroy();

        Z7Preferences engine = PreferencesFactory.getAccountPreferences(app, accountId, 1);
        assertTrue(reads(engine, "checkbox_new_message_notification", true));
        assertTrue(reads(engine, "checkbox_vibrate", true));
    }
}
