package com.pelvitec.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import com.pelvitec.contact.ClientContext;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;
import standin.relay.RelayStandIn;

/**
 * The engine, started as the program starts it, connects to the push relay that the UI's settings
 * name (here the relay stand-in on loopback) and registers with it; a dropped link comes back
 * after the reconnect backoff, answering the relay's challenge with the key it stored.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayConnectionStartTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();
    private Application app;

    @After
    public void stopRelay() {
        relay.stop();
    }

    @Test
    public void engineRegistersFromItsSettingsAndReconnectsAfterADrop() throws Exception {
        ClientConnectionManager manager = startEngineOnRelay();
        assertEquals(1, relay.getRegistrations());
        int answered = relay.getChallengeResponses();

        // The relay drops the link. The first backoff step is one second: the alarm fires, the
        // engine reconnects and answers the challenge with the relay key of its registration,
        // without registering again.
        relay.dropClients();
        assertTrue("link down", EngineProcess.await(() -> !manager.isConnected(), 20));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue("reconnected", EngineProcess.await(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                    alarms.fireAlarm(alarm);
                }
            }
            return relay.getChallengeResponses() > answered && manager.isConnected();
        }, 20));
        assertEquals(1, relay.getRegistrations());
    }

    /** The engine's classes read the time from Robolectric's clock, which the test moves on. */
    @Test
    @Config(instrumentedPackages = "com.pelvitec")
    public void idleLinkSendsAKeepaliveEachPeriodThatTheRelayAnswers() throws Exception {
        ClientConnectionManager manager = startEngineOnRelay();
        int answered = relay.getChallengeResponses();

        // Nothing else goes over the link: a keepalive goes out once per period (15 minutes of
        // idle), none before, and the relay's answer reaches the link (its keepalive clock stops).
        for (int n = 1; n <= 2; n++) {
            int sent = n;
            moveClock(Duration.ofMinutes(14));
            assertFalse("none before the period", EngineProcess.await(() -> relay.getKeepalives() == sent, 1));
            moveClock(Duration.ofMinutes(1));
            assertTrue("keepalive " + n + " answered", EngineProcess.await(() -> relay.getKeepalives() == sent
                    && manager.getRelayHost().getKeepAliveTime() == 0, 20));
        }
        assertEquals("the same link", answered, relay.getChallengeResponses());
    }

    /** With no inactivity timeout configured, the inactivity trigger is disabled, not due at once. */
    @Test
    public void unsetInactivityTimeoutDisablesTheInactivityTrigger() throws Exception {
        ClientConnectionManager manager = startEngineOnRelay();
        assertTrue(new InactivityTimeoutCalculator(manager).computeInactivityTimeout() < 0);
    }

    /** The clock moves on, and the alarms due by then fire. */
    private void moveClock(Duration by) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(by);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= ShadowSystem.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    private ClientConnectionManager startEngineOnRelay() throws Exception {
        relay.start(0);
        app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        ClientContext client = EngineProcess.start(app);
        ClientConnectionManager manager = client.getConnectionManager();

        // The UI pushes the relay address, as it does from its resources at start; an endpoint
        // that needs the link then holds it, as the accounts' endpoints do.
        assertTrue("settings pushed", EngineProcess.useRelay(app, client, relay.getPort(), 20));
        manager.acquireConnection();
        assertTrue("registered", EngineProcess.await(() -> relay.getRegistrations() > 0 && manager.isConnected(), 20));
        return manager;
    }

}
