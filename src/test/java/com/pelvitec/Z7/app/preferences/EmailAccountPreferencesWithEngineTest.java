package com.pelvitec.Z7.app.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.pelvitec.Z7.app.email.RealTabs;
import com.pelvitec.Z7.app.provisioning.SetupWithEngineTest;
import com.pelvitec.Z7.common.config.Weekday;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.valrevio.Z7.WithEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The email account's settings with the engine: the account that the setup wizard made, its sync
 * interval and signature changed on the screen and kept by the engine, then the account removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
        RealTabs.Local.class})
public class EmailAccountPreferencesWithEngineTest extends WithEngine {

    private final SetupWithEngineTest setup = new SetupWithEngineTest();

    @Before
    public void newEngineProcess() throws Exception {
        setup.newEngineProcess();
    }

    @After
    public void stopServer() throws Exception {
        setup.stopServer();
    }

    /** Opens the account's settings as the email screens do. */
    private static ActivityController<EmailAccountPreferencesActivity> open(int accountId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmailAccountPreferencesActivity.class)
                .putExtra("account_id", accountId).putExtra("am_type", "com.valrevio.Z7.eas");
        return Robolectric.buildActivity(EmailAccountPreferencesActivity.class, intent).setup();
    }

    @Test
    public void accountSettingsReachTheEngineAndRemoveTheAccount() throws Exception {
        int accountId = setup.createAccount();

        ActivityController<EmailAccountPreferencesActivity> screen = open(accountId);
        ((ListPreference) screen.get().findPreference("autosync_mode")).setValue("Every 30 min");
        ((EditTextPreference) screen.get().findPreference("edittext_preference_user_sig")).setText("Sent from work");
        screen.pause().stop().destroy();

        // The engine keeps the changes in the account's settings.
        Z7Preferences engine = PreferencesFactory.getAccountPreferences(RuntimeEnvironment.getApplication(), accountId, 1);
        for (int i = 0; i < 100 && !"Sent from work".equals(engine.getString("edittext_preference_user_sig", null)); i++) {
            Thread.sleep(50);
        }
        assertEquals("Sent from work", engine.getString("edittext_preference_user_sig", null));
        assertEquals("PULL", engine.getString("autosync_mode", null));
        assertEquals("PT30M", engine.getString("autosync_pull_interval", null));

        // Opened again (once the UI's store has heard of the change), the screen shows what the engine keeps.
        shadowOf(Looper.getMainLooper()).idle();
        screen = open(accountId);
        assertEquals("Every 30 min", ((ListPreference) screen.get().findPreference("autosync_mode")).getValue());
        assertEquals("Sent from work",
                ((EditTextPreference) screen.get().findPreference("edittext_preference_user_sig")).getText());

        // Remove account, confirmed: the engine drops it and the screen closes.
        Preference remove = screen.get().findPreference("remove_account");
        remove.getOnPreferenceClickListener().onPreferenceClick(remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        boolean gone = false;
        for (int i = 0; i < 100 && !(gone && screen.get().isFinishing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Accounts.accountsUri,
                    new String[] {"account_id"}, "account_id=? AND status!=5",
                    new String[] {String.valueOf(accountId)}, null)) {
                gone = c == null || c.getCount() == 0;
            }
            Thread.sleep(50);
        }
        assertTrue(gone);
        assertTrue(screen.get().isFinishing());
    }

    private static boolean ticked(ActivityController<EmailAccountPreferencesActivity> screen, Weekday day) {
        return ((CheckBoxPreference) screen.get().findPreference(EmailAccountPreferencesActivity.weekdayPrefKey(day)))
                .isChecked();
    }

    /** Saturday ticked as a weekend day: the engine stops pushing on Saturday only, and the screen shows it so. */
    @Test
    public void aTickedWeekendDayIsTheEnginesOnlyQuietDay() throws Exception {
        int accountId = setup.createAccount();
        Z7Preferences engine = PreferencesFactory.getAccountPreferences(RuntimeEnvironment.getApplication(), accountId, 1);
        assertEquals(0, engine.getInt("push_weekdays", 0)); // the engine pushes every day

        ActivityController<EmailAccountPreferencesActivity> screen = open(accountId);
        for (Weekday day : Weekday.values()) {
            assertEquals(day.name(), false, ticked(screen, day));
        }
        ((CheckBoxPreference) screen.get().findPreference(EmailAccountPreferencesActivity.weekdayPrefKey(Weekday.SAT)))
                .setChecked(true);
        screen.pause().stop().destroy();

        // The weekend mask holds Saturday alone (bit 6); opened again, only Saturday is ticked.
        for (int i = 0; i < 100 && engine.getInt("push_weekdays", 0) == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1 << Weekday.SAT.ordinal(), engine.getInt("push_weekdays", 0));
        shadowOf(Looper.getMainLooper()).idle();
        screen = open(accountId);
        for (Weekday day : Weekday.values()) {
            assertEquals(day.name(), day == Weekday.SAT, ticked(screen, day));
        }
    }
}
