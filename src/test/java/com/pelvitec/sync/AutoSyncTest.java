package com.pelvitec.sync;

import com.valrevio.Z7.EngineProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;

import com.pelvitec.Z7.app.ClientBroadcastHandlerService;
import com.pelvitec.Z7.app.email.RealTabs;
import com.pelvitec.Z7.app.preferences.EmailAccountPreferencesActivity;
import com.pelvitec.Z7.app.provisioning.SetupWithEngineTest;
import com.pelvitec.Z7.shared.PreferencesProvider;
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
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import standin.eas.EasStandInServer;

/**
 * Auto sync in the client library: an account set to pull every 30 minutes on its settings screen
 * syncs when its alarm goes off and is due again one interval later; in quiet time (push only in a
 * window that excludes now) its alarm is dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
        RealTabs.Local.class})
public class AutoSyncTest extends WithEngine {

    private static final String TRIGGERED = "com.valrevio.Z7.ACCOUNT_AUTOSYNC_TRIGGERED";
    private final SetupWithEngineTest setup = new SetupWithEngineTest();

    @Before
    public void newEngineProcess() throws Exception {
        setup.newEngineProcess();
    }

    @After
    public void stopServer() throws Exception {
        setup.stopServer();
    }

    /** The pending autosync alarm, waited for (up to 5 s) until present or gone as asked. */
    private static ScheduledAlarm autosyncAlarm(boolean present) throws InterruptedException {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm found = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            found = null;
            for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
                if (TRIGGERED.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) found = alarm;
            }
            if ((found != null) == present) return found;
            Thread.sleep(50);
        }
        return found;
    }

    @Test
    public void pullAccountSyncsAtItsIntervalButNotInQuietTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int accountId = setup.createAccount();
        Intent open = new Intent(app, EmailAccountPreferencesActivity.class)
                .putExtra("account_id", accountId).putExtra("am_type", "com.valrevio.Z7.eas");
        ActivityController<EmailAccountPreferencesActivity> screen =
                Robolectric.buildActivity(EmailAccountPreferencesActivity.class, open).setup();
        ((ListPreference) screen.get().findPreference("autosync_mode")).setValue("Every 30 min");
        screen.pause().stop().destroy();
        Z7Preferences account = PreferencesProvider.forAccount(app, accountId);
        for (int i = 0; i < 100 && !"PT30M".equals(account.getString("autosync_pull_interval", null)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        // The client library arms one alarm, one interval ahead.
        ScheduledAlarm alarm = autosyncAlarm(true);
        long due = account.getLong("autosync_next_trigger_time", 0);
        assertEquals(due, alarm.triggerAtTime);
        assertEquals(Duration.ofMinutes(30).toMillis(), due - System.currentTimeMillis(), 1000);

        // Thirty minutes on (Robolectric leaves the wall clock alone, so the due time moves back
        // instead), the alarm reaches the app's receiver and handler service, which sync and re-arm.
        account.newEditor().putLong("autosync_next_trigger_time", due - Duration.ofMinutes(30).toMillis()).commit();
        handOn(app, shadowOf(alarm.operation).getSavedIntent());
        for (int i = 0; i < 100 && account.getLong("autosync_next_trigger_time", 0) < due - 1000; i++) Thread.sleep(50);
        long next = account.getLong("autosync_next_trigger_time", 0);
        assertEquals(Duration.ofMinutes(30).toMillis(), next - System.currentTimeMillis(), 5000);
        assertEquals(next, autosyncAlarm(true).triggerAtTime);

        // Push only between two and three hours from now: it is quiet time, and the alarm goes.
        Calendar now = Calendar.getInstance();
        long minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        account.newEditor().putLong("long_quiet_time_weekdays_push_start", (minutes + 120) % 1440)
                .putLong("long_quiet_time_weekdays_push_stop", (minutes + 180) % 1440)
                .putBoolean("checkbox_quiet_time_nights", true).commit();
        assertNull(autosyncAlarm(false));
        assertEquals(-1L, account.getLong("autosync_next_trigger_time", 0));
    }

    /**
     * The next start of the program: the account is saved as pull (and a new UI process holds no
     * account object yet). The engine's start broadcast arms the alarm through the app's receiver
     * and handler service; when the alarm goes off, the account's server gets a Sync.
     */
    @Test
    public void savedPullAccountIsArmedAtTheStartAndItsAlarmSyncsWithTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Z7Preferences account = PreferencesProvider.forAccount(app, setup.createAccount());
        account.newEditor().putString("autosync_mode", "pull").putString("autosync_pull_interval", "PT30M").commit();
        assertNull(autosyncAlarm(false));

        // The broadcast that the engine sent at its start, delivered as Android delivers it.
        Intent start = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.valrevio.Z7.UPDATE_ACCOUNT_CONNECTIONS".equals(sent.getAction())) start = sent;
        }
        handOn(app, start);
        ScheduledAlarm alarm = autosyncAlarm(true);
        assertEquals(Duration.ofMinutes(30).toMillis(), alarm.triggerAtTime - System.currentTimeMillis(), 5000);

        // Once the account waits in its Ping, the due alarm makes the engine sync it.
        EasStandInServer server = (EasStandInServer) EngineProcess.part(setup, EasStandInServer.class.getName());
        List<String> commands = server.getCommands();
        for (int i = 0; i < 100 && !"Ping".equals(commands.get(commands.size() - 1)); i++) {
            Thread.sleep(50);
            commands = server.getCommands();
        }
        account.newEditor().putLong("autosync_next_trigger_time", System.currentTimeMillis() - 1000).commit();
        handOn(app, shadowOf(alarm.operation).getSavedIntent());
        List<String> after = server.getCommands();
        for (int i = 0; i < 100 && !after.subList(commands.size(), after.size()).contains("Sync"); i++) {
            Thread.sleep(50);
            after = server.getCommands();
        }
        assertTrue(String.valueOf(after), after.subList(commands.size(), after.size()).contains("Sync"));
    }

    /** Hands the broadcast to the app's receivers as Android does, and runs the handler service they start. */
    private static void handOn(Application app, Intent broadcast) throws Exception {
        EngineProcess.broadcast(app, broadcast);
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !broadcast.getAction().equals(started.getAction())) started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ClientBroadcastHandlerService.class, started).create().startCommand(0, 1);
    }
}
