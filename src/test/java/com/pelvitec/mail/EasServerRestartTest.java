package com.pelvitec.mail;

import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.eas.EasStandInServer;

/**
 * The server restarts and has lost the device's policy key and sync keys: the engine provisions
 * again (HTTP 449) and starts the folder's sync afresh (Sync status 3), so new mail still arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class EasServerRestartTest extends EasAccountSetup {
    @Test
    public void lostPolicyAndSyncKeysAreRecovered() throws Exception {
        addAccount();
        server.stop();
        server = new EasStandInServer(new FileInputStream("stubs/standin/eas/mailbox.txt"));
        server.start(port);
        server.deliver("1", "bob@example.com", "After the restart", "Still here.");

        waitFor(() -> readMail().contains("After the restart"));
        List<String> commands = server.getCommands();
        assertTrue(commands.toString(), commands.contains("Provision"));
        assertTrue(subjects.toString(), subjects.contains("After the restart"));
    }
}
