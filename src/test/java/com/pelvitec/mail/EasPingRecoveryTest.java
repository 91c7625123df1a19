package com.pelvitec.mail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import standin.eas.EasStandInServer;

/**
 * Push after the ActiveSync server restarts while the engine waits in Ping: the cut Ping is
 * retried after the reconnect backoff (its alarm), the client pings the new server and mail
 * delivered there lands in the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class EasPingRecoveryTest extends EasAccountSetup {
    @Test
    public void pingRecoversAfterServerRestart() throws Exception {
        addAccount();
        waitFor(() -> lastCommand(server).equals("Ping"));
        assertEquals("Ping", lastCommand(server));

        // The server restarts on the same port with the same data; the waiting Ping is cut.
        server.stop();
        server = new EasStandInServer(mailbox());
        server.start(port);
        // The cut Ping arms the engine's reconnect alarm (first backoff step, 1 s); the alarms
        // that are due fire as Android fires them. The engine provisions with the new server,
        // syncs again and goes back to Ping.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        waitFor(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                    alarms.fireAlarm(alarm);
                }
            }
            return lastCommand(server).equals("Ping");
        });
        assertEquals("Ping", lastCommand(server));

        server.deliver("1", "erin@example.com", "After restart", "Hello again");
        waitFor(() -> readMail().contains("After restart"));
        // The new server knew none of the client's sync keys: the full resync left each mail once.
        java.util.Collections.sort(subjects);
        assertEquals(List.of("After restart", "Planning meeting", "Report", "Welcome"), subjects);
    }

    /**
     * A folder subscribed while a Ping waits (as the calendar folder is once its sync is on) is
     * pushed at once: the waiting Ping gives way to one that names it, without waiting out the
     * heartbeat.
     */
    @Test
    public void folderSubscribedDuringAPingJoinsThePush() throws Exception {
        addAccount();
        waitFor(() -> lastCommand(server).equals("Ping"));
        int pings = java.util.Collections.frequency(server.getCommands(), "Ping");
        com.pelvitec.eas.model.Folder calendar = new com.pelvitec.eas.model.Folder();
        calendar.setServerId("6");
        calendar.setParentId("0");
        calendar.setName("Calendar");
        calendar.setType(8);
        com.pelvitec.activesync.SessionManager.getInstance().getSession(1).getState()
                .subscribe(new com.pelvitec.eas.model.Folder[] {calendar});
        waitFor(() -> java.util.Collections.frequency(server.getCommands(), "Ping") > pings);
        assertEquals(pings + 1, java.util.Collections.frequency(server.getCommands(), "Ping"));
    }

    private static String lastCommand(EasStandInServer s) {
        List<String> commands = s.getCommands();
        return commands.isEmpty() ? "" : commands.get(commands.size() - 1);
    }
}
