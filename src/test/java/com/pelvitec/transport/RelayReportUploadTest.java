package com.pelvitec.transport;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SyncAdapterType;
import com.pelvitec.Z7.service.account.RelayMailTest;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.push.EngineClient;
import com.pelvitec.Z7.service.reporting.AccountReportHandler;
import com.pelvitec.contact.ClientContext;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import java.io.FileInputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import standin.eas.EasStandInServer;
import standin.relay.RelayStandIn;

/**
 * Reports of an ActiveSync account reach the relay: the account that the wizard makes at the
 * relay's ActiveSync connector (Acme Exchange) records an entry for each mail that the user sends
 * from the editor; once the store holds its limit, the entries go on the reporting content to the
 * reporting service that the relay announced at registration, and the relay's acknowledgement
 * empties the account's store.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayReportUploadTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();

    private EasStandInServer server;

    /** The accounts this test made leave the client, and the relay and the ActiveSync server stop. */
    @After
    public void stop() {
        relay.stop();
        EngineClient.release();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void reportEntriesReachTheRelayAndAreAcknowledged() throws Exception {
        relay.start(0);
        server = new EasStandInServer(new FileInputStream("stubs/standin/eas/mailbox.txt"));
        int port = server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        // The sync adapters that the manifest declares for ActiveSync accounts, as Android lists them.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType("com.android.contacts", "com.valrevio.Z7.eas", true, true),
                new SyncAdapterType("com.android.calendar", "com.valrevio.Z7.eas", true, true)});
        ClientContext client = EngineProcess.start(app);
        Z7Account account = EngineClient.easAccount(app, client, relay, port);
        assertTrue("the account waits for mail", EngineProcess.await(() -> server.getCommands().contains("Ping"), 20));

        // Mails from the editor, each an entry beside those of the mails that the first sync
        // brought, until the store holds its limit and sends its entries to the relay.
        for (int i = 0; relay.getReportsReceived() == 0; i++) {
            assertTrue("the store reaches its limit", i < 20);
            int before = store(app, account).size();
            RelayMailTest.send(app, account, "Report " + i);
            assertTrue("the mail's entry, or the report once the store holds its limit", EngineProcess.await(() -> relay.getReportsReceived() > 0
                    || (store(app, account).size() > before && !store(app, account).isActive()), 20));
        }
        assertTrue("acknowledged entries leave the store", EngineProcess.await(() -> store(app, account).size() == 0, 20));
    }

    /** The account's report store as it stands. */
    private static AccountReportHandler store(Application app, Z7Account account) {
        return new AccountReportHandler(app, account.accountId);
    }
}
