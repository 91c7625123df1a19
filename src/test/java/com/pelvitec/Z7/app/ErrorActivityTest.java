package com.pelvitec.Z7.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

/** The error screen, started as the app starts it, shows the message it is given. */
@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {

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
}
