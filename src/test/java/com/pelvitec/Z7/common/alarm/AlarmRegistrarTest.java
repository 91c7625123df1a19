package com.pelvitec.Z7.common.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * An alarm that the registrar schedules fires its broadcast, and the registered callback runs on
 * the registrar's looper with the wake lock released afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlarmRegistrarTest {

    @Test
    public void scheduledAlarmRunsTheCallback() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmRegistrar registrar = new AlarmRegistrar(Looper.getMainLooper(), app);
        final List<Object> fired = new ArrayList<>();
        registrar.register(new IntentFilter("com.valrevio.Z7.QuietTimeChanged"), fired::add);

        PendingIntent alarm = registrar.toPendingIntent(new Intent("com.valrevio.Z7.QuietTimeChanged"));
        registrar.schedule(alarm, "quiet time", System.currentTimeMillis() + 60000L);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(alarm, shadowOf(alarms).getNextScheduledAlarm().operation);

        app.sendBroadcast(shadowOf(alarm).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("com.valrevio.Z7.QuietTimeChanged", ((Intent) fired.get(0)).getAction());
        assertFalse(registrar.wakeLock.isHeld());
    }
}
