package com.pelvitec.Z7.service.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import com.pelvitec.Z7.app.provisioning.ProvConnectorsList;
import com.pelvitec.Z7.app.provisioning.ProvLogin;
import com.pelvitec.Z7.app.provisioning.ProvPost;
import com.pelvitec.Z7.app.provisioning.ProvWE;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.app.provisioning.eas.ProvEasActivity;
import com.pelvitec.Z7.app.provisioning.eas.ProvEasLoginActivity;
import com.pelvitec.Z7.common.contract.Emails;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.service.eas.policies.PolicyAdminReceiver;
import com.pelvitec.contact.ClientContext;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.R;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import standin.relay.RelayStandIn;

/**
 * Test support for the tests of relay accounts, beside EngineProcess: the user's account at the
 * relay stand-in, made as the setup wizard makes it, and its release after the test.
 */
public final class EngineClient {

    private static ClientContext current;

    private EngineClient() {
    }

    /**
     * Call from @After, once the relay stopped: the engine of a test stays listening to the shared
     * preferences, so a later test's relay settings would reset (and disconnect) this test's
     * accounts. (The link must drop first: deliveries that it abandons look their account up.)
     */
    public static void release() {
        if (current != null) {
            current.getTaskManager().clearTasks();
            current.getAccountList().clearAccounts();
            current = null;
        }
    }

    /**
     * jane@acme.example's account, made as the user makes it (the app pointed at the relay, the
     * wizard opened to add an account, the relay's connector list, Acme's sign-in): returned once the engine created it and the relay
     * granted its services (the mail store stands).
     */
    public static Z7Account account(Application app, ClientContext client, RelayStandIn relay) throws Exception {
        return account(app, client, relay, 1, 0, "jane@acme.example", 256);
    }

    /**
     * The user's account at the connector at that place of the relay's list for the wizard's
     * filter (1 mail, 2 IM), signed in with the password "secret": returned once the relay granted
     * the service (its store stands).
     */
    public static Z7Account account(Application app, ClientContext client, RelayStandIn relay, int filter, int connector,
            String user, int service) throws Exception {
        useRelay(app, client, relay);
        ProvLogin login = open(ProvLogin.class, shadowOf(pick(app, filter, connector)).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.user_name)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.next_button).performClick();
        Z7Account account = signedIn(client, login);
        assertTrue("the relay granted the service " + service,
                EngineProcess.await(() -> account.getServices().peekStore((short) service) != null, 15));
        return account;
    }

    /**
     * test@example.com's account, made as the user makes it at the relay's ActiveSync connector
     * (Acme Exchange, the fourth of the mail list): its Exchange button and the ActiveSync sign-in
     * against the ActiveSync server on this machine's port, whose policy the device meets (the user
     * has made the app a device administrator). Returned once the wizard goes on to ProvPost.
     */
    public static Z7Account easAccount(Application app, ClientContext client, RelayStandIn relay, int port) throws Exception {
        ShadowDevicePolicyManager admin = shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE));
        admin.setActiveAdmin(new ComponentName(app, PolicyAdminReceiver.class));
        admin.setActivePasswordSufficient(true);
        useRelay(app, client, relay);
        ProvWE work = open(ProvWE.class, shadowOf(pick(app, 1, 3)).getNextStartedActivity());
        work.findViewById(R.id.owa).performClick();
        ProvEasActivity eas = open(ProvEasActivity.class, shadowOf(work).getNextStartedActivity());
        ((EditText) eas.findViewById(R.id.email)).setText("test@example.com");
        eas.findViewById(R.id.next_button).performClick();
        ProvEasLoginActivity login = open(ProvEasLoginActivity.class, shadowOf(eas).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.user_name)).setText("test@example.com");
        ((EditText) login.findViewById(R.id.server)).setText("http://127.0.0.1:" + port);
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.next_button).performClick();
        return signedIn(client, login);
    }

    /** The wizard's connector list for the filter, with the relay's connector at that place picked. */
    private static ProvConnectorsList pick(Application app, int filter, int connector) throws Exception {
        Provisioning wizard = open(Provisioning.class,
                new Intent("com.valrevio.Z7.action.ADD_ACCOUNT").setClass(app, Provisioning.class).putExtra("filter", filter));
        ProvConnectorsList list = open(ProvConnectorsList.class, shadowOf(wizard).getNextStartedActivity());
        assertTrue("the relay's connectors are listed", EngineProcess.await(clockMoves(() -> list.findViewById(android.R.id.list) != null
                && ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount() > connector), 15));
        ListView connectors = (ListView) list.findViewById(android.R.id.list);
        connectors.performItemClick(null, connector, connectors.getAdapter().getItemId(connector));
        return list;
    }

    /** The account that the submitted sign-in page made, once the wizard goes on to ProvPost. */
    private static Z7Account signedIn(ClientContext client, Activity login) throws Exception {
        Intent[] next = {null};
        assertTrue("signed in", EngineProcess.await(clockMoves(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null), 25));
        assertEquals(ProvPost.class.getName(), next[0].getComponent().getClassName());
        Z7Account account = client.getAccountList().getItemById(next[0].getIntExtra("account_id", -1));
        assertNotNull(account);
        return account;
    }

    /** The app pointed at the relay (its accounts released after the test). */
    public static void useRelay(Application app, ClientContext client, RelayStandIn relay) throws InterruptedException {
        current = client;
        assertTrue("settings pushed", EngineProcess.useRelay(app, client, relay.getPort(), 8));
    }

    /** The id of the mail with the subject that the relay delivered to the account's Inbox, waited for up to 20 s. */
    public static int mailFromRelay(Application app, ClientContext client, Z7Account account, String subject)
            throws InterruptedException {
        int[] id = {-1};
        assertTrue("the relay's mail " + subject + " is in the Inbox", EngineProcess.await(clockMoves(() -> {
            try (Cursor c = app.getContentResolver().query(Emails.accountEmailsUri(client.getClientId()), new String[] {"_id"},
                    "account_id=? AND folder_id=1 AND subject=?", new String[] {String.valueOf(account.accountId), subject}, null)) {
                id[0] = c.moveToFirst() ? c.getInt(0) : -1;
            }
            return id[0] != -1;
        }), 20));
        return id[0];
    }

    /** The condition, checked after the clock moved on by 30 ms (the engine's delayed tasks wait for it). */
    public static BooleanSupplier clockMoves(BooleanSupplier condition) {
        return () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            return condition.getAsBoolean();
        };
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        return controller.get();
    }
}
