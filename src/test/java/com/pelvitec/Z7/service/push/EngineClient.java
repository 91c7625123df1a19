package com.pelvitec.Z7.service.push;

import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.provisioning.TransportAddress;

/**
 * Test support for the engine-feature tests (F2), beside EngineProcess: accounts of the UI's
 * client set up as the relay's registration leaves them, and their release after the test.
 */
public final class EngineClient {

    private static ClientContext current;

    private EngineClient() {
    }

    /**
     * Call from @After: the engine of a test stays listening to the shared preferences, so a later
     * test's relay settings would reset (and disconnect) this test's accounts.
     */
    public static void release() {
        if (current != null) {
            current.getAccountList().clearAccounts();
            current = null;
        }
    }

    /** A new account of the client with the given services, registered and started. */
    public static Z7Account account(ClientContext client, int... services) {
        current = client;
        Z7Account account = client.newAccount(-1);
        account.getConnectionInfo().setEndpoint(new TransportAddress(0, 1, (byte) account.accountId));
        for (int service : services) {
            account.getServiceDataStore((short) service);
        }
        account.startServices();
        client.getAccountList().addAccount(account);
        account.getServices();
        return account;
    }
}
