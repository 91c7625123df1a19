package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelvitec.Z7.app.provisioning.Provisioning;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher as Android starts it: with no account it hands over to the setup wizard and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailFrontTest {

    @Test
    public void launcherWithoutAccountOpensTheWizardAndCloses() {
        EmailFront front = Robolectric.buildActivity(EmailFront.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(front).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Provisioning.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("filter", 0));
        assertTrue(next.getBooleanExtra("prov_go_to_inbox", false));
        assertTrue(front.isFinishing());
    }
}
