package com.pelvitec.Z7.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Adding an account of the app's types from the system opens the setup wizard.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest {

    @Test
    public void addAccountOpensTheSetupWizard() {
        AuthenticatorService service = Robolectric.buildService(AuthenticatorService.Work.class).create().get();
        assertNotNull(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        assertNull(service.onBind(new Intent("other")));

        Bundle reply = new AccountAuthenticator(service).addAccount(null, "com.valrevio.Z7.work", null, null, null);
        Intent wizard = reply.getParcelable(AccountManager.KEY_INTENT);
        assertEquals("com.valrevio.Z7.work", wizard.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(wizard, 0);
        assertEquals("com.pelvitec.Z7.app.provisioning.Provisioning", target.activityInfo.name);
    }

    @Test
    public void syncTypeFollowsTheAuthority() {
        assertEquals(258, SyncAdapter.getSyncType("com.android.contacts"));
        assertEquals(257, SyncAdapter.getSyncType("com.android.calendar"));
        assertEquals(257, SyncAdapter.getSyncType("calendar"));
        assertEquals(256, SyncAdapter.getSyncType("com.valrevio.Z7.provider.email"));
    }
}
