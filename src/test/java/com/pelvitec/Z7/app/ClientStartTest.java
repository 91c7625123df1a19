package com.pelvitec.Z7.app;

import com.valrevio.Z7.EngineProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program's start in the UI process (ClientApplication from the manifest), a screen started
 * as the app starts it, and the app-lock password rules the lock screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientStartTest {

    @Test
    public void applicationBuildsTheClientLibraryAndSavesTheFirstRunSettings() {
        ClientApplication app = (ClientApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.getAccountManager());
        assertNotNull(app.getServiceClient());
        assertNotNull(app.getConnection());
        assertNotNull(app.getUiLooper());
        assertTrue(app.getSharedPreferences("ClientPreferences", 0).getBoolean("initialSettingsSaved", false));
    }

    @Test
    public void errorActivityShowsTheMessageItIsStartedWith() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class)
                .putExtra("EXTRA_DIALOG_TYPE", 36).putExtra("subject", "Sync").putExtra("message", "Server busy");
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Sync", shadowOf(dialog).getTitle().toString());
        assertEquals("Server busy", ((TextView) dialog.findViewById(com.valrevio.Z7.R.id.text)).getText().toString());
        // dismissing the error closes the screen
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appLockAcceptsOnlyAValidRepeatedPassword() {
        ClientApplication app = (ClientApplication) RuntimeEnvironment.getApplication();
        // too short (the minimum length is 4), then not repeated alike: nothing is stored
        assertFalse(AppLock.validateAndSetPassword(app, "ab1", "ab1", false));
        assertFalse(AppLock.validateAndSetPassword(app, "secret1", "secret2", false));
        assertFalse(AppLock.hasPassword(app));

        assertTrue(AppLock.validateAndSetPassword(app, "secret1", "secret1", false));
        ShadowLooper.idleMainLooper();
        assertTrue(AppLock.verifyPassword(app, "secret1"));
        assertFalse(AppLock.verifyPassword(app, "secret2"));
    }

    private static Intent nextNotificationServiceStart(ClientApplication app) {
        return nextServiceStart(app, NotificationService.class);
    }

    private static Intent nextServiceStart(ClientApplication app, Class<?> service) {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent() != null
                    && service.getName().equals(next.getComponent().getClassName()))
                return next;
        }
        return null;
    }

    /** Delivers the broadcast to the receivers that the manifest declares for it. */
    private static void deliver(ClientApplication app, Intent intent) throws Exception {
        EngineProcess.broadcast(app, intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void engineBroadcastsReachTheNotificationService() throws Exception {
        ClientApplication app = (ClientApplication) RuntimeEnvironment.getApplication();
        deliver(app, new Intent("com.valrevio.Z7.EMAIL_RECEIVED").setPackage(app.getPackageName())
                .putExtra("account_id", 3));
        Intent started = nextNotificationServiceStart(app);
        assertNotNull(started);
        assertEquals(3, started.getIntExtra("account_id", -1));

        // an action the notifications don't handle is dropped
        deliver(app, new Intent("com.valrevio.Z7.EMAIL_SENT").setPackage(app.getPackageName()));
        assertNull(nextNotificationServiceStart(app));
    }

    @Test
    public void clientBroadcastsReachTheHandlerServiceAndPolicyChangesTheScreen() throws Exception {
        ClientApplication app = (ClientApplication) RuntimeEnvironment.getApplication();
        deliver(app, new Intent("com.valrevio.Z7.ACCOUNT_ADDED").setPackage(app.getPackageName()));
        Intent handler = nextServiceStart(app, ClientBroadcastHandlerService.class);
        assertNotNull(handler);
        assertEquals("com.valrevio.Z7.ACCOUNT_ADDED", handler.getAction());

        // a policy change goes to the policy screen only
        deliver(app, new Intent("com.valrevio.Z7.POLICIES_CHANGED").setPackage(app.getPackageName())
                .putExtra("policy", 2));
        assertNull(nextServiceStart(app, ClientBroadcastHandlerService.class));
        Intent relay = shadowOf(app).getNextStartedActivity();
        assertEquals("com.valrevio.Z7.ACTION_POLICIES_CHANGED", relay.getAction());
        assertEquals(2, relay.getIntExtra("policy", 0));
    }
}
