package com.pelvitec.net.ping;

import static org.junit.Assert.assertTrue;

import com.pelvitec.activesync.SessionManager;
import com.pelvitec.activesync.SyncSession;
import com.pelvitec.mail.EasAccountSetup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The push interval as the engine's ActiveSync account uses it: the account, added as the wizard
 * adds it, pings the loopback stand-in; quiet pings (the stand-in answers status 1 early) make
 * the controller lengthen its heartbeat, and each running ping holds its watchdog start time.
 */
@RunWith(RobolectricTestRunner.class)
public class PingControllerTest extends EasAccountSetup {

    @Override
    protected InputStream mailbox() throws IOException {
        return new SequenceInputStream(new ByteArrayInputStream("pingWaitMillis=200\n".getBytes("UTF-8")), super.mailbox());
    }

    @Test
    public void quietPingsLengthenTheHeartbeat() throws Exception {
        addAccount();
        waitFor(() -> Collections.frequency(server.getCommands(), "Ping") >= 3);
        SyncSession session = SessionManager.getInstance().getSession(1);
        assertTrue(session.getState() instanceof PingController);
        PingController control = (PingController) session.getState();
        // Started with 900 s; two quiet answers have added at least one 900 s step.
        assertTrue("heartbeat " + control.heartbeat, control.heartbeat >= 1800);
        // The running ping marked its start, from which a dropped ping's length is measured.
        assertTrue(control.lastPingTime > 0);
    }
}
