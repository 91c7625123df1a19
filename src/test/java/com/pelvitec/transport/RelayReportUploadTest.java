package com.pelvitec.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.reporting.AccountReportHandler;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.connection.ClientConnectionManager2;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.provisioning.TransportAddress;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.relay.RelayStandIn;

/**
 * Reports from the engine's start reach the relay: an ActiveSync account's report entries go out
 * when the link to the relay comes up, on the reporting content to the reporting service that the
 * relay announced at registration, and the relay's acknowledgement empties the account's store.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayReportUploadTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();

    private ClientContext client;

    /** The accounts this test made leave the client, and the relay stops. */
    @After
    public void stop() {
        if (client != null) {
            client.getAccountList().clearAccounts();
        }
        relay.stop();
    }

    @Test
    public void reportEntriesReachTheRelayAndAreAcknowledged() throws Exception {
        relay.start(0);
        Application app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        client = EngineProcess.start(app);
        assertTrue("settings pushed", EngineProcess.useRelay(app, client, relay.getPort(), 8));

        Z7Account account = client.newAccount(8);
        account.getConnectionInfo().setEndpoint(new TransportAddress(0, 1, (byte) account.accountId));
        account.startServices();
        client.getAccountList().addAccount(account);
        // Ten entries: the store asks for a transfer once it keeps as many as its limit.
        for (int i = 0; i < 10; i++) {
            account.getReporter().getFirstHandler().reportEmailSent(TransferResult.OK, 1200 + i);
        }
        assertEquals(10, new AccountReportHandler(app, account.accountId).size());

        ClientConnectionManager2 manager = client.getSettingsStore();
        manager.acquireConnection();
        assertTrue("report delivered", EngineProcess.await(() -> relay.getReportsReceived() > 0, 8));
        assertTrue("acknowledged entries leave the store", EngineProcess.await(() -> new AccountReportHandler(app, account.accountId).size() == 0, 8));
    }

}
