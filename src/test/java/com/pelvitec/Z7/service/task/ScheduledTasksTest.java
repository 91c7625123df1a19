package com.pelvitec.Z7.service.task;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.contact.ClientContext;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import standin.relay.RelayStandIn;

/**
 * The client's recurring tasks as its start schedules them: the daily prune of the stores (once
 * the relay link is up) and the upgrade check at the interval that the server set.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledTasksTest extends WithEngine {

    private static final long HOUR = 3600000L;

    @Test
    public void pruneDueSinceTheLastRunRunsAtStartAndRecordsItsTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long lastPrune = System.currentTimeMillis() - 25 * HOUR;
        Z7Preferences client = PreferencesFactory.getClientPreferences(app, 1);
        client.edit().putLong("prune_last_timestamp", lastPrune).commit();

        RelayStandIn relay = new RelayStandIn();
        relay.start(0);
        try {
            EngineProcess.relayBrand(app);
            ClientContext engine = EngineProcess.start(app);
            // the prune waits for the relay link, which the UI's settings name
            assertTrue(EngineProcess.useRelay(app, engine, relay.getPort(), 10));
            engine.getConnectionManager().acquireConnection();
            assertTrue(EngineProcess.await(() -> client.getLong("prune_last_timestamp", 0) > lastPrune + 24 * HOUR, 10));
        } finally {
            relay.stop();
        }
    }

    @Test
    public void upgradeCheckRunsWhenItsAlarmFires() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long lastCheck = System.currentTimeMillis() - 2 * HOUR;
        Z7Preferences client = PreferencesFactory.getClientPreferences(app, 1);
        client.edit().putInt("settings_upgrade_check_interval_min", 60).putLong("upgrade_last_check", lastCheck).commit();

        EngineProcess.start(app);
        // the check is overdue: its alarm is due now
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(EngineProcess.await(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                    alarms.fireAlarm(alarm);
                }
            }
            return client.getLong("upgrade_last_check", 0) > lastCheck + HOUR;
        }, 10));
    }

}
