package com.pelvitec.Z7.app;

import com.valrevio.Z7.EngineProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.pelvitec.Z7.shared.PreferencesProvider;
import com.valrevio.Z7.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app lock: a lockable screen asks for the password when it comes back after the lock delay
 * and when the device is unlocked; the password screen lets the right password through, and too
 * many wrong ones remove the locked accounts and the password.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    private static ClientApplication app() {
        return (ClientApplication) RuntimeEnvironment.getApplication();
    }

    private static AppLockPasswordEntry enter(Intent lock, String password) {
        AppLockPasswordEntry entry = Robolectric.buildActivity(AppLockPasswordEntry.class, lock).setup().get();
        ((EditText) entry.findViewById(R.id.password)).setText(password);
        entry.findViewById(R.id.button_ok).performClick();
        ShadowLooper.idleMainLooper();
        return entry;
    }

    @Test
    public void lockableScreenAsksForThePasswordOnResumeAndWhenTheDeviceIsUnlocked() throws Exception {
        ClientApplication app = app();
        assertTrue(AppLock.validateAndSetPassword(app, "secret1", "secret1", false));
        ShadowLooper.idleMainLooper();

        // a lockable screen used just now opens unlocked
        ActivityController<ErrorActivity> screen = Robolectric.buildActivity(ErrorActivity.class,
                new Intent(app, ErrorActivity.class).putExtra("EXTRA_IS_APP_LOCKABLE", true)
                        .putExtra("EXTRA_DIALOG_TYPE", 36).putExtra("subject", "Sync").putExtra("message", "Busy"))
                .setup();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());

        // it comes back after longer than the lock delay: it asks for the password
        screen.pause();
        PreferencesProvider.forGlobal(app).newEditor().addValue("setting_app_lock_last_app_usage_time",
                System.currentTimeMillis() - AppLock.getLockDelayMillis(app) - 1000, 0).commit();
        screen.resume();
        Intent lock = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(AppLockPasswordEntry.class.getName(), lock.getComponent().getClassName());
        AppLockPasswordEntry entry = enter(lock, "secret1");
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        screen.pause().resume();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());

        // the device is unlocked while it is in front: it asks again
        Intent present = new Intent(Intent.ACTION_USER_PRESENT);
        EngineProcess.broadcast(app, present);
        lock = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(AppLockPasswordEntry.class.getName(), lock.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordsWarnAndTooManyRemoveThePassword() {
        ClientApplication app = app();
        assertTrue(AppLock.validateAndSetPassword(app, "secret1", "secret1", false));
        ShadowLooper.idleMainLooper();
        Intent lock = new Intent(app, AppLockPasswordEntry.class);
        int allowed = app.getResources().getInteger(R.integer.settings_client_attempts_before_accounts_deleted);

        for (int attempt = 1; attempt < allowed; attempt++) {
            AppLockPasswordEntry entry = enter(lock, "wrong");
            assertFalse(entry.isFinishing());
            AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
            String expected = attempt == allowed - 1
                    ? app.getString(R.string.lockplugin_error_last_passwords_dont_match)
                    : app.getString(R.string.lockplugin_error_passwords_dont_match).replace("{0}", String.valueOf(allowed - attempt));
            assertEquals(expected, shadowOf(warning).getMessage().toString());
            // the warning tells how many attempts are left
            assertTrue(attempt == allowed - 1 || expected.contains(String.valueOf(allowed - attempt)));
            warning.dismiss();
        }
        assertEquals(allowed - 1, PreferencesProvider.forGlobal(app).getInt("invalid_password_entry_attempts", 0));

        enter(lock, "wrong");
        AlertDialog deleted = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.lockplugin_error_email_accounts_deleted_dialog_title),
                shadowOf(deleted).getTitle().toString());
        assertFalse(AppLock.hasPassword(app));
        assertEquals(0, PreferencesProvider.forGlobal(app).getInt("invalid_password_entry_attempts", -1));
    }
}
