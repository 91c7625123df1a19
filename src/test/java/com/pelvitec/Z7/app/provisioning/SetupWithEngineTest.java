package com.pelvitec.Z7.app.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelvitec.Z7.app.email.RealTabs;
import com.pelvitec.Z7.app.provisioning.eas.ProvEasActivity;
import com.pelvitec.Z7.app.provisioning.eas.ProvEasLoginActivity;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import com.valrevio.Z7.R;

import java.io.FileInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import standin.eas.EasStandInServer;

/**
 * The setup wizard with the engine running (relayless, against the ActiveSync stand-in): the
 * launcher's Provisioning, the welcome, the built-in connector, the ActiveSync sign-in whose
 * bundle the engine turns into an account, then the nickname page saving through the engine and
 * the inbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
        RealTabs.Local.class})
public class SetupWithEngineTest extends WithEngine {

    /**
     * Each run of the program is a new process (EngineProcess.newProcess), here with the
     * ActiveSync stand-in and an engine that syncs without the relay.
     */
    @Before
    public void newEngineProcess() throws Exception {
        server = new EasStandInServer(new FileInputStream("stubs/standin/eas/mailbox.txt"));
        port = server.start(0);
        app = RuntimeEnvironment.getApplication();
        // The sync adapters that the manifest declares for ActiveSync accounts, as Android lists them.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType("com.android.contacts", "com.valrevio.Z7.eas", true, true),
                new SyncAdapterType("com.android.calendar", "com.valrevio.Z7.eas", true, true)});
        EngineProcess.startUiProcess(app);
        shadowOf(Looper.getMainLooper()).idle();
        // The screens call the engine from the UI's main thread too, which is the UI process's.
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                .setUid(Process.myUid()).setPid(Process.myPid() + 1).build());
    }

    /** The next test's Application starts before its @Before: the process-wide caches go now. */
    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private EasStandInServer server;
    private int port;
    private Application app;

    private ActivityController<?> top;

    /** Opens the screen as Android does: the one below it stops (and drops its engine callbacks). */
    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        if (top != null) {
            top.pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        top = controller;
        return controller.get();
    }

    /** Idles the main looper until the screen opens another one, up to the given time. */
    private static Intent next(Activity a, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The engine's account row for the selection, polled for up to 5 s: {account_id, name, url}. */
    private static String[] account(String selection, String... args) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Accounts.accountsUri,
                    new String[] {"account_id", "name", "url"}, selection, args, null)) {
                if (c != null && c.moveToFirst()) {
                    return new String[] {c.getString(0), c.getString(1), c.getString(2)};
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    // The pages that the walk to the sign-in opened, and the intents that opened them.
    private Provisioning flow;
    private Intent toWelcome;
    private Activity[] pages;
    private Intent[] opened;

    /** From the launcher's Provisioning to the ActiveSync sign-in, which submits the given credentials. */
    private ProvEasLoginActivity signIn(String user, String password) throws Exception {
        Intent launch = new Intent(app, Provisioning.class).putExtra("filter", 1).putExtra("prov_go_to_inbox", true);
        ActivityController<Provisioning> launcher = Robolectric.buildActivity(Provisioning.class, launch).create();
        flow = launcher.get();
        toWelcome = next(flow, 0);
        ProvWelcome welcome = start(ProvWelcome.class, toWelcome);
        welcome.findViewById(R.id.next_button).performClick();
        welcome.findViewById(R.id.next_button).performClick();
        Intent toList = next(welcome, 0);
        ProvPredefinedConnectorsList list = start(ProvPredefinedConnectorsList.class, toList);
        Intent toWork = next(list, 0);
        ProvWE work = start(ProvWE.class, toWork);
        work.findViewById(R.id.owa).performClick();
        Intent toEas = next(work, 0);
        ProvEasActivity eas = start(ProvEasActivity.class, toEas);
        ((EditText) eas.findViewById(R.id.email)).setText("test@example.com");
        eas.findViewById(R.id.next_button).performClick();
        Intent toLogin = next(eas, 0);
        ProvEasLoginActivity login = start(ProvEasLoginActivity.class, toLogin);
        ((EditText) login.findViewById(R.id.user_name)).setText(user);
        ((EditText) login.findViewById(R.id.server)).setText("http://127.0.0.1:" + port);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.next_button).performClick();

        pages = new Activity[] {login, eas, work, list, welcome};
        opened = new Intent[] {null, toLogin, toEas, toWork, toList};
        return login;
    }

    /**
     * Signs in, accepts the device policies and the congratulations page, and hands the result
     * back up to Provisioning: returns the engine's new account id.
     */
    public int createAccount() throws Exception {
        ProvEasLoginActivity login = signIn("test@example.com", "secret");

        // The engine validates the server, then creates the account from the login bundle.
        String[] account = account("user_name=? AND scope=8", "test@example.com");
        assertNotNull(account);
        assertEquals("http://127.0.0.1:" + port, account[2]);
        int accountId = Integer.parseInt(account[0]);

        // The server's policies need the device administrator: the user accepts.
        Intent toAdmin = next(login, 8000);
        assertNotNull(toAdmin);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, toAdmin.getAction());
        ComponentName admin = toAdmin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        shadowOf(login).receiveResult(toAdmin, Activity.RESULT_OK, null);
        // Then a screen lock that meets them: the user sets one.
        Intent toPassword = next(login, 8000);
        assertNotNull(toPassword);
        assertEquals(String.valueOf(toPassword), DevicePolicyManager.ACTION_SET_NEW_PASSWORD, toPassword.getAction());
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActivePasswordSufficient(true);
        shadowOf(login).receiveResult(toPassword, Activity.RESULT_OK, null);

        // The login completes in the engine, and the congratulations page follows.
        Intent toPost = next(login, 8000);
        assertNotNull(toPost);
        assertEquals(ProvPost.class.getName(), toPost.getComponent().getClassName());
        assertEquals(accountId, toPost.getIntExtra("account_id", 0));
        ProvPost post = start(ProvPost.class, toPost);
        post.findViewById(R.id.next_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        // Each page hands the result back to the one that opened it, up to Provisioning.
        Intent result = shadowOf(post).getResultIntent();
        opened[0] = toPost;
        for (int i = 0; i < pages.length; i++) {
            shadowOf(pages[i]).receiveResult(opened[i], Activity.RESULT_OK, result);
            assertTrue(pages[i].isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(pages[i]).getResultCode());
            result = shadowOf(pages[i]).getResultIntent();
        }
        shadowOf(flow).receiveResult(toWelcome, Activity.RESULT_OK, result);
        return accountId;
    }

    @Test
    public void newUserSignsInAndTheWizardEndsInTheInbox() throws Exception {
        int accountId = createAccount();

        // The nickname is saved in the engine's account.
        Intent toNickname = next(flow, 0);
        assertEquals(ProvNickname.class.getName(), toNickname.getComponent().getClassName());
        ProvNickname nickname = start(ProvNickname.class, toNickname);
        ((EditText) nickname.findViewById(R.id.nickname)).setText("Work mail");
        nickname.findViewById(R.id.next_button).performClick();
        Intent toServices = next(nickname, 0);
        assertEquals(ProvSelectServices.class.getName(), toServices.getComponent().getClassName());
        assertNotNull(account("account_id=? AND name=?", String.valueOf(accountId), "Work mail"));

        // Contact and calendar sync for the new account, as the engine reports its services.
        ProvSelectServices services = start(ProvSelectServices.class, toServices);
        for (int i = 0; i < 100 && services.findViewById(R.id.checkbox_sync_calendar) == null
                && !services.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!services.isFinishing()) {
            services.findViewById(R.id.next_button).performClick();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(services).getResultCode());
        shadowOf(nickname).receiveResult(toServices, Activity.RESULT_OK, shadowOf(services).getResultIntent());
        assertTrue(nickname.isFinishing());

        // Back in Provisioning, the inbox of the new account opens.
        shadowOf(flow).receiveResult(toNickname, Activity.RESULT_OK, shadowOf(nickname).getResultIntent());
        Intent inbox = next(flow, 0);
        assertEquals(accountId, inbox.getIntExtra("account_id", 0));
        ResolveInfo front = app.getPackageManager().resolveActivity(inbox, 0);
        assertEquals("com.pelvitec.Z7.app.email.EmailFront", front.activityInfo.name);
        assertTrue(flow.isFinishing());
        // The inbox opens for the account, and does not send the user back to the wizard.
        Activity emailFront = start(Class.forName(front.activityInfo.name).asSubclass(Activity.class),
                new Intent(inbox).setClassName(app, front.activityInfo.name));
        Intent after = next(emailFront, 200);
        assertTrue(after == null || !Provisioning.class.getName().equals(after.getComponent().getClassName()));
        assertFalse(emailFront.isFinishing());
    }

    /** The relayless ActiveSync account's provider name maps to its native account type, so the page offers the choice. */
    @Test
    public void userChoosesContactsWithoutCalendar() throws Exception {
        int accountId = createAccount();
        Intent toServices = new Intent(app, ProvSelectServices.class).putExtras(next(flow, 0));
        assertEquals(accountId, toServices.getIntExtra("account_id", 0));
        ProvSelectServices services = start(ProvSelectServices.class, toServices);
        for (int i = 0; i < 100 && services.findViewById(R.id.checkbox_sync_calendar) == null
                && !services.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The user keeps contacts and leaves out the calendar: the native account syncs as chosen.
        assertFalse(services.isFinishing());
        ((CheckBox) services.findViewById(R.id.checkbox_sync_contacts)).setChecked(true);
        ((CheckBox) services.findViewById(R.id.checkbox_sync_calendar)).setChecked(false);
        services.findViewById(R.id.next_button).performClick();
        // The choice is applied on the UI's action thread.
        android.accounts.Account nativeAccount = new android.accounts.Account("test@example.com", "com.valrevio.Z7.eas");
        for (int i = 0; i < 300 && !ContentResolver.getSyncAutomatically(nativeAccount, "com.android.contacts"); i++) {
            Thread.sleep(50);
        }
        assertTrue(ContentResolver.getSyncAutomatically(nativeAccount, "com.android.contacts"));
        assertFalse(ContentResolver.getSyncAutomatically(nativeAccount, "com.android.calendar"));
        assertEquals(Activity.RESULT_OK, shadowOf(services).getResultCode());
    }

    /** One tap on the calendar row (its label) turns the calendar off, as a tap on its check box does. */
    @Test
    public void oneTapOnTheCalendarRowTurnsTheCalendarOff() throws Exception {
        createAccount();
        Intent toServices = new Intent(app, ProvSelectServices.class).putExtras(next(flow, 0));
        ProvSelectServices services = start(ProvSelectServices.class, toServices);
        for (int i = 0; i < 100 && services.findViewById(R.id.checkbox_sync_calendar) == null
                && !services.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(services.isFinishing());
        CheckBox calendar = (CheckBox) services.findViewById(R.id.checkbox_sync_calendar);
        assertTrue(calendar.isChecked());
        View row = services.findViewById(R.id.calendar_sync_container);
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(calendar.isChecked());
    }

    @Test
    public void wrongPasswordIsReportedAndLeavesNoAccount() throws Exception {
        ProvEasLoginActivity login = signIn("test@example.com", "wrong");

        // The server refuses the credentials: the page shows the engine's error, in its own words.
        Intent error = next(login, 8000);
        assertNotNull(error);
        assertEquals("com.pelvitec.Z7.app.ErrorActivity", error.getComponent().getClassName());
        assertEquals(app.getString(R.string.err_25_text) + " (25)", error.getStringExtra("message"));
        assertFalse(login.isFinishing());
        // The engine drops the account it had begun.
        boolean gone = false;
        for (int i = 0; i < 100 && !gone; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try (Cursor c = app.getContentResolver().query(Accounts.accountsUri, new String[] {"account_id"},
                    "user_name=? AND status!=5", new String[] {"test@example.com"}, null)) {
                gone = c == null || c.getCount() == 0;
            }
            Thread.sleep(50);
        }
        assertTrue(gone);
    }
}
