package com.pelvitec.Z7.service.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.contact.ServiceManager;
import com.pelvitec.provisioning.TransportAddress;
import com.valrevio.Z7.EngineProcess;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test support for the engine-feature tests (F2): the UI's client context in the running engine,
 * once the UI's start-up calls (its relay settings) have run, and accounts of that client set up
 * as the relay's registration leaves them.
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

    /** The UI's client context in the engine that the connection reached. */
    public static ClientContext of(Application app, EngineProcess.Connection engine) throws Exception {
        ServiceManager clients = (ServiceManager) EngineProcess.part(engine.binder, "com.pelvitec.contact.ServiceManager");
        for (int i = 0; i < 50 && clients.getClientContexts().isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The UI's start-up calls (its relay settings, which reset the client's accounts) run first.
        onUiThread(app, () -> { });
        shadowOf(Looper.getMainLooper()).idle();
        current = clients.getClientContexts().get(0);
        return current;
    }

    /** A new account of the client with the given services, registered and started. */
    public static Z7Account account(ClientContext client, int... services) {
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

    /** A call to the engine's binders, made as the UI makes it. */
    public interface Call {
        void run() throws Exception;
    }

    /**
     * Runs the call on the UI's thread, as the UI's calls to the engine run, waits for it and
     * rethrows what it threw.
     */
    public static void onUiThread(Application app, Call call) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Exception[] failure = new Exception[1];
        new Handler(((ClientApplication) app).getUiLooper()).post(() -> {
            try {
                call.run();
            } catch (Exception e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("the UI thread did not run the call");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
