package com.pelvitec.Z7.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelvitec.Z7.common.contract.Accounts;
import com.valrevio.Z7.EngineProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine's new-mail broadcast, through the receiver that the manifest declares, to the
 * notification service and the status bar; the notification opens the launcher on the account.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMailNotificationTest {

    /** Each test stands for a new UI process: the notification manager is made once per process. */
    @Before
    public void newProcess() throws Exception {
        EngineProcess.newProcess();
    }

    private static ClientApplication app() {
        return (ClientApplication) RuntimeEnvironment.getApplication();
    }

    private static void addAccount(int accountId, String name) {
        ContentValues cv = new ContentValues();
        cv.put("account_id", accountId);
        cv.put("name", name);
        cv.put("name_id", "eas");
        cv.put("scope", 1);
        cv.put("status", 1);
        cv.put("client_id", 1);
        assertNotNull(app().getContentResolver().insert(Accounts.accountsUri, cv));
    }

    /** Delivers the broadcast to the receivers the manifest declares and runs the services they start. */
    private static void broadcast(Intent intent) throws Exception {
        ClientApplication app = app();
        EngineProcess.broadcast(app, intent);
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null
                    && NotificationService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
            }
        }
        // IntentService handles the intent on its own thread
        for (int i = 0; i < 50 && shadowOf(manager()).size() == 0; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NotificationManager manager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void newInboxMailShowsANotificationThatOpensTheAccount() throws Exception {
        addAccount(5, "Work");
        Intent mail = new Intent("com.valrevio.Z7.EMAIL_RECEIVED").setPackage(app().getPackageName())
                .putExtra("account_id", 5).putExtra("folder_special_id", 1);
        broadcast(mail);

        assertEquals(1, shadowOf(manager()).size());
        Notification shown = shadowOf(manager()).getAllNotifications().get(0);
        assertEquals("Work", shadowOf(shown).getContentTitle().toString());
        assertEquals(1, shown.number);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.valrevio.Z7.ACTION_EMAIL", open.getAction());
        assertEquals(5, open.getIntExtra("account_id", -1));
        assertEquals(1, open.getIntExtra("folder_special_id", -1));
        assertEquals("com.pelvitec.Z7.app.email.EmailFront",
                app().getPackageManager().resolveActivity(open, 0).activityInfo.name);

        // a second new mail: the same entry counts two
        broadcast(mail);
        assertTrue(EngineProcess.await(() -> shadowOf(manager()).getAllNotifications().get(0).number == 2, 5));
        assertEquals(1, shadowOf(manager()).size());
    }

    @Test
    public void reloginNotificationLeavesTheNewMailEntryOpeningTheMail() throws Exception {
        addAccount(5, "Work");
        broadcast(new Intent("com.valrevio.Z7.EMAIL_RECEIVED").setPackage(app().getPackageName())
                .putExtra("account_id", 5).putExtra("folder_special_id", 1));
        broadcast(new Intent("com.valrevio.Z7.ACCOUNT_STATUS_UPDATED").setPackage(app().getPackageName())
                .putExtra("account_id", 5).putExtra("account_status", (byte) 4));
        assertTrue(EngineProcess.await(() -> shadowOf(manager()).size() == 2, 5));

        Intent open = shadowOf(shadowOf(manager()).getNotification("NEW_EMAIL", 5).contentIntent).getSavedIntent();
        assertFalse(open.getBooleanExtra("relogin", false));
        assertEquals(1, open.getIntExtra("folder_special_id", -1));
    }
}
