package com.pelvitec.Z7.app.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.pelvitec.Z7.app.AppLock;
import com.pelvitec.Z7.app.ErrorActivity;
import com.pelvitec.Z7.api.system.ConnectionSettings;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.setting.Setting;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import com.valrevio.Z7.R;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import standin.relay.RelayStandIn;

/**
 * The setup wizard's relay path with the engine: the connector list that the engine fetches from
 * the relay, the sign-in page of the connector the user picks, the login that the engine sends to
 * the connector's endpoint through the relay, and the account created in the engine and the
 * provider, after which the wizard goes on to ProvPost; a wrong password at a provider's connector
 * shows its message, a refused login at the Other connector asks for the user's own servers, and
 * a staged invitation is accepted on ProvStaged; the relay's locked domains make the wizard ask for
 * an app password, and the Outlook Web Access connector signs in at the user's OWA address.
 */
@RunWith(RobolectricTestRunner.class)
public class RelaySetupWizardTest extends WithEngine {

    private final RelayStandIn relay = new RelayStandIn();
    private Application app;
    private ActivityController<?> top;
    private ClientContext client;
    // The launcher's wizard and the page it opened, where a test starts there.
    private Provisioning flow;
    private Intent toWelcome;

    @Before
    public void startEngineOnRelay() throws Exception {
        relay.start(0);
        app = RuntimeEnvironment.getApplication();
        EngineProcess.relayBrand(app);
        client = EngineProcess.start(app);
        ((ClientApplication) app).getConnection().applyConfig(
                new ConnectionSettings("1", "127.0.0.1", relay.getPort(), null, false));
        // A new user: no account holds the link to the relay yet; the wizard's requests open it.
        assertTrue("settings pushed", await(() -> client.getServerConfig().getRelayPort() == relay.getPort()));
    }

    /** The screen, the relay, and the engine's accounts and pending tasks of this test go. */
    @After
    public void stopRelay() {
        if (top != null) {
            top.pause().stop().destroy();
        }
        // The link drops while the engine still lists the accounts (deliveries that it abandons
        // look their account up), then the accounts and pending tasks of this test go.
        relay.stop();
        if (client != null) {
            client.getTaskManager().clearTasks();
            client.getAccountList().clearAccounts();
        }
    }

    @Test
    public void userPicksARelayConnectorAndSignsIn() throws Exception {
        ProvLogin login = signIn(0, "jane@acme.example", "secret");

        Intent toPost = next(login);
        assertNotNull("the wizard goes on", toPost);
        assertEquals(String.valueOf(toPost.getExtras()), ProvPost.class.getName(), toPost.getComponent().getClassName());
        assertEquals(1, relay.getLogins());
        assertEquals(2, account(toPost.getIntExtra("account_id", -1), "jane@acme.example"));

        // The nickname page, as Provisioning opens it with what ProvPost hands back: 14 days of mail.
        ProvNickname nickname = start(ProvNickname.class, new Intent(app, ProvNickname.class).putExtras(toPost));
        ((EditText) nickname.findViewById(R.id.nickname)).setText("Jane");
        nickname.pastDaysSpinner.setSelection(Arrays.asList(nickname.pastDaysValues).indexOf("14"));
        nickname.findViewById(R.id.next_button).performClick();
        Z7Account account = client.getAccountList().getItemById(toPost.getIntExtra("account_id", -1));
        // The account's stored setting (not the value still waiting for the relay's answer).
        assertTrue("the engine's mail days are 14", await(() -> Integer.valueOf(14).equals(
                account.getServiceManager().findResponse(new Setting((short) 256, 0, 1)).getValue())));
    }

    @Test
    public void wrongPasswordShowsItsMessageAndMakesNoAccount() throws Exception {
        ProvLogin login = signIn(0, "jane@acme.example", "wrong");

        // Acme's endpoint refuses the login: the error page names the wrong credentials.
        Intent error = next(login);
        assertNotNull(error);
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(app.getString(R.string.err_23_title), error.getStringExtra("subject"));
        assertTrue(error.getStringExtra("message"), error.getStringExtra("message").startsWith(app.getString(R.string.err_23_text)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no other page opens", shadowOf(login).getNextStartedActivity());
        assertEquals(0, relay.getLogins());
        try (Cursor c = app.getContentResolver().query(Accounts.accountsUri, new String[] {"account_id"},
                "user_name=? AND status!=5", new String[] {"jane@acme.example"}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void refusedLoginAtOtherGoesOnWithTheUsersOwnServers() throws Exception {
        // The Other connector's endpoint finds no mailbox at the guessed server: the wizard asks
        // for the user's own servers, and the login names the ones typed.
        ProvOther other = start(ProvOther.class, next(signIn(1, "joe@home.example", "pass")));
        ((EditText) other.findViewById(R.id.server)).setText("mail.home.example");
        ((CheckBox) other.findViewById(R.id.check1)).setChecked(true);
        assertEquals("993", ((EditText) other.findViewById(R.id.port)).getText().toString());
        other.findViewById(R.id.next_button).performClick();
        other.findViewById(R.id.next_button).performClick();
        other.findViewById(R.id.next_button).performClick();

        Intent toPost = next(other);
        assertNotNull("the account is created", toPost);
        assertEquals(ProvPost.class.getName(), toPost.getComponent().getClassName());
        assertEquals(1, relay.getLogins());
    }

    @Test
    public void stagedInvitationIsAcceptedOnItsOwnPage() throws Exception {
        Intent toStaged = pick(2);
        assertEquals(ProvStaged.class.getName(), toStaged.getComponent().getClassName());
        ProvStaged staged = start(ProvStaged.class, toStaged);
        assertTrue(((TextView) staged.findViewById(R.id.staged_header)).getText().toString().contains("sam@work.example"));
        // Later: the usual sign-in page.
        staged.findViewById(R.id.staged_defer).performClick();
        assertEquals(ProvLogin.class.getName(), next(staged).getComponent().getClassName());

        staged.findViewById(R.id.staged_accept).performClick();
        Intent toPost = next(staged);
        assertNotNull("the account is created", toPost);
        assertEquals(ProvPost.class.getName(), toPost.getComponent().getClassName());
        assertEquals(2, account(toPost.getIntExtra("account_id", -1), "sam@work.example"));
    }

    @Test
    public void lockDomainOfTheRelayAsksForAnAppPasswordAfterTheWizard() throws Exception {
        // The launcher's wizard; the relay's configuration names acme.example as a locked domain.
        flow = Robolectric.buildActivity(Provisioning.class, new Intent(app, Provisioning.class).putExtra("filter", 1)
                .putExtra("prov_go_to_inbox", true)).create().get();
        toWelcome = next(flow);
        ProvLogin login = signIn(0, "jane@acme.example", "secret");
        Intent toPost = next(login);
        assertEquals(ProvPost.class.getName(), toPost.getComponent().getClassName());
        ProvPost post = start(ProvPost.class, toPost);
        post.findViewById(R.id.next_button).performClick();
        shadowOf(flow).receiveResult(toWelcome, Activity.RESULT_OK, shadowOf(post).getResultIntent());
        // Android hands the engine's broadcasts to the receivers that the manifest declares: the
        // domains that the engine read from the relay's configuration, and the new account.
        List<String> actions = Arrays.asList("com.valrevio.Z7.APP_LOCK_EMAIL_DOMAINS_UPDATED", "com.valrevio.Z7.ACCOUNT_ADDED");
        assertTrue("the engine sends the relay's locked domains", await(() -> new ArrayList<>(shadowOf(app)
                .getBroadcastIntents()).stream().anyMatch(i -> actions.get(0).equals(i.getAction()))));
        for (Intent sent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (actions.contains(sent.getAction())) {
                EngineProcess.broadcast(app, sent);
            }
        }

        // After the nickname page, Provisioning asks for an app password before the inbox.
        Intent toNickname = next(flow);
        shadowOf(flow).receiveResult(toNickname, Activity.RESULT_OK, null);
        Intent toLock = next(flow);
        assertEquals(ProvAppLock.class.getName(), toLock.getComponent().getClassName());
        ProvAppLock lock = start(ProvAppLock.class, toLock);
        ((EditText) lock.findViewById(R.id.password)).setText("abc12345");
        ((EditText) lock.findViewById(R.id.password_repeat)).setText("abc12346");
        lock.findViewById(R.id.button_next).performClick();
        assertFalse(lock.isFinishing());
        ((EditText) lock.findViewById(R.id.password_repeat)).setText("abc12345");
        lock.findViewById(R.id.button_next).performClick();
        assertTrue(lock.isFinishing());
        assertTrue(AppLock.verifyPassword(app, "abc12345"));

        shadowOf(flow).receiveResult(toLock, shadowOf(lock).getResultCode(), null);
        assertEquals("com.valrevio.Z7.ACTION_EMAIL", next(flow).getAction());
        assertTrue(flow.isFinishing());
    }

    @Test
    public void outlookWebAccessConnectorSignsInAtTheUsersAddress() throws Exception {
        // The sync adapters that the manifest declares for the connector's (work) accounts, as Android lists them.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType("com.android.contacts", "com.valrevio.Z7.work", true, true),
                new SyncAdapterType("calendar", "com.valrevio.Z7.work", true, true),
                new SyncAdapterType("com.android.calendar", "com.valrevio.Z7.work", true, true)});
        Intent toWork = pick(4);
        assertEquals(ProvWE.class.getName(), toWork.getComponent().getClassName());
        ProvWE work = start(ProvWE.class, toWork);
        work.findViewById(R.id.owa).performClick();
        Intent toOwa = next(work);
        assertEquals(ProvOWA.class.getName(), toOwa.getComponent().getClassName());
        ProvOWA owa = start(ProvOWA.class, toOwa);
        ((EditText) owa.findViewById(R.id.owa_url)).setText("https://owa.acme.example/owa");
        owa.findViewById(R.id.next_button).performClick();

        // The engine takes the address; the sign-in page follows, and its login makes the account.
        Intent toLogin = next(owa);
        assertEquals(ProvLogin.class.getName(), toLogin.getComponent().getClassName());
        Intent toPost = next(submit(start(ProvLogin.class, toLogin), "jane@acme.example", "secret"));
        assertNotNull("the account is created", toPost);
        assertEquals(ProvPost.class.getName(), toPost.getComponent().getClassName());
        assertEquals(3, account(toPost.getIntExtra("account_id", -1), "jane@acme.example"));
    }

    /** The account's scope in the provider, which must hold it under the user name. */
    private int account(int accountId, String user) {
        try (Cursor c = app.getContentResolver().query(Accounts.accountsUri, new String[] {"user_name", "scope"},
                "account_id=?", new String[] {String.valueOf(accountId)}, null)) {
            assertTrue("the account is in the provider", c.moveToFirst());
            assertEquals(user, c.getString(0));
            return c.getInt(1);
        }
    }

    /** The relay's connector list, and the page that picking the connector at the position opens. */
    private Intent pick(int position) throws Exception {
        Intent in = flow != null ? new Intent(app, ProvConnectorsList.class).putExtras(toWelcome).putExtra("isFirst", true)
                : new Intent(app, ProvConnectorsList.class).putExtra("filter", 1).putExtra("prov_id", ProvisioningState.create(1).getId());
        ProvConnectorsList list = start(ProvConnectorsList.class, in);
        assertTrue("the relay's connectors are listed", await(() -> list.findViewById(android.R.id.list) != null
                && ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount() > 0));
        ListView connectors = (ListView) list.findViewById(android.R.id.list);
        connectors.performItemClick(null, position, connectors.getAdapter().getItemId(position));
        return next(list);
    }

    /** The connector at the position picked and its sign-in submitted (the e-mail is the user's). */
    private ProvLogin signIn(int position, String user, String password) throws Exception {
        Intent toLogin = pick(position);
        assertEquals(ProvLogin.class.getName(), toLogin.getComponent().getClassName());

        return submit(start(ProvLogin.class, toLogin), user, password);
    }

    /** The sign-in page's fields filled in and submitted. */
    private ProvLogin submit(ProvLogin login, String user, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(user);
        ((EditText) login.findViewById(R.id.user_name)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.next_button).performClick();
        return login;
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        if (top != null) {
            top.pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        top = controller;
        return controller.get();
    }

    /** The screen the activity opens, waited for up to 15 s. */
    private Intent next(Activity activity) throws InterruptedException {
        Intent[] next = {null};
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Lets the program run until the condition holds, for at most 15 s: the main looper idles, the
     * clock moves on (the engine's delayed tasks wait for it) and alarms that are due fire (the
     * engine reconnects to the relay on one).
     */
    private boolean await(BooleanSupplier condition) throws InterruptedException {
        return awaitWithAlarms(app, condition);
    }

    static boolean awaitWithAlarms(Context app, BooleanSupplier condition) throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                    alarms.fireAlarm(alarm);
                }
            }
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
