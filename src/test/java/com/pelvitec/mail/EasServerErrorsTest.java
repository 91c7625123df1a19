package com.pelvitec.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.eas.EasStandInServer;

/**
 * Errors of a running ActiveSync account, handled as the engine's tasks say: a Sync that the
 * server answers with status 3 (invalid sync key) syncs the folder again from key 0, and a
 * command answered with HTTP 449 (provision required) provisions again and syncs on.
 */
@RunWith(RobolectricTestRunner.class)
public class EasServerErrorsTest extends EasAccountSetup {

    @Test
    public void invalidSyncKeyResyncsTheFolder() throws Exception {
        addAccount();
        waitFor(() -> lastCommand().equals("Ping"));
        int mark = server.getCommands().size();
        // The server loses the sync keys it gave; new mail wakes the Ping and the inbox's Sync.
        server.resetSyncState();
        server.deliver("1", "dave@example.com", "New mail", "Hello");
        waitFor(() -> readMail().contains("New mail"));
        List<String> after = server.getCommands().subList(mark, server.getCommands().size());
        assertTrue(subjects.toString(), subjects.contains("New mail"));
        // The Sync with the old key (status 3), then the inbox's Sync from key 0: the server gave its keys anew.
        assertEquals(after.toString(), List.of("Sync", "Sync"), after.subList(0, 2));
        assertTrue(syncKeys("1").toString(), syncKeys("1").contains("1"));
        // The server's items once each.
        for (String subject : List.of("Welcome", "Report", "Planning meeting", "New mail")) {
            assertEquals(subjects.toString(), 1, Collections.frequency(subjects, subject));
        }
    }

    @Test
    public void provisionRequiredProvisionsAgain() throws Exception {
        addAccount();
        waitFor(() -> lastCommand().equals("Ping"));
        int mark = server.getCommands().size();
        // The administrator changes the policy; the next command is answered with 449.
        server.changePolicy();
        server.deliver("1", "dave@example.com", "New mail", "Hello");
        waitFor(() -> readMail().contains("New mail"));
        List<String> after = server.getCommands().subList(mark, server.getCommands().size());
        assertTrue(subjects.toString(), subjects.contains("New mail"));
        // The Sync answered 449, Provision with its acknowledgement, then the Sync again.
        assertEquals(after.toString(), List.of("Sync", "Provision", "Provision"), after.subList(0, 3));
        assertTrue(after.toString(), after.lastIndexOf("Sync") > 2);
    }

    private String lastCommand() {
        List<String> commands = server.getCommands();
        return commands.isEmpty() ? "" : commands.get(commands.size() - 1);
    }

    /** The sync keys that the server has given for the collection. */
    private java.util.Set<?> syncKeys(String collection) throws ReflectiveOperationException {
        synchronized (server) {
            Field states = EasStandInServer.class.getDeclaredField("syncStates");
            states.setAccessible(true);
            Map<?, ?> keys = (Map<?, ?>) ((Map<?, ?>) states.get(server)).get(collection);
            return keys == null ? Collections.emptySet() : new java.util.HashSet<Object>(keys.keySet());
        }
    }
}
