package com.pelvitec.app.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The contacts hub home: without a Ping account it sends the user to join; an invitation link goes
 * to IM; the privacy settings shown after joining close without one.
 */
@RunWith(RobolectricTestRunner.class)
public class PingHomeScreenTest {

    @Test
    public void withoutAccountOpensJoin() {
        PingHomeScreen home = Robolectric.buildActivity(PingHomeScreen.class).setup().get();

        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(ProvJoin.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void invitationLinkIsForwardedToIm() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/join?u=5551234"));
        PingHomeScreen home = Robolectric.buildActivity(PingHomeScreen.class, link).setup().get();

        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals("com.valrevio.Z7.ACTION_IM", next.getAction());
        assertEquals("5551234", next.getStringExtra("external_ping_invitation_id"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void privacySettingsWithoutAccountClose() {
        PingPrivacySettingsScreen privacy = Robolectric.buildActivity(PingPrivacySettingsScreen.class).setup().get();

        assertTrue(privacy.isFinishing());
    }
}
