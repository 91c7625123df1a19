package com.pelvitec.inactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.pelvitec.Z7.common.alarm.AlarmRegistrar;
import com.pelvitec.Z7.common.f.ValueSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Inactivity timers: an alarm waits for the earliest one, and a due one runs on the looper.
 */
@RunWith(RobolectricTestRunner.class)
public class InactivityHandlerTest {

    @Test
    public void alarmFollowsTheEarliestTimerAndDueTimersRun() {
        Context context = RuntimeEnvironment.getApplication();
        Looper main = Looper.getMainLooper();
        InactivityHandler handler = new InactivityHandler(main, new AlarmRegistrar(main, context));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        final long[] delay = { 600000L };
        final int[] runs = { 0 };
        ValueSupplier clock = new ValueSupplier() {
            public Object getValue() {
                return Long.valueOf(delay[0]);
            }
        };
        InactivityCallback keepalive = handler.createAlarm("keepalive", clock, new Runnable() {
            public void run() {
                runs[0]++;
            }
        });
        keepalive.observeActivity();
        assertEquals(keepalive.getExpiry(), alarms.getNextScheduledAlarm().triggerAtTime);

        keepalive.disable();
        assertNull(alarms.getNextScheduledAlarm());

        // a timer due within the next 750 ms runs at once, and is then disabled until the next
        // activity
        delay[0] = 300L;
        keepalive.observeActivity();
        shadowOf(main).idle();
        assertEquals(1, runs[0]);
        assertFalse(keepalive.isEnabled());
    }
}
