package com.pelvitec.Z7.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Adding an account of the app's types from the system opens the setup wizard.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest {

    @Test
    public void addAccountOpensTheSetupWizard() throws Exception {
        AuthenticatorService service = Robolectric.buildService(AuthenticatorService.Work.class).create().get();
        assertNull(service.onBind(new Intent("other")));

        // As the account manager calls it: through the authenticator's binder, the reply coming
        // back to its response
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        final Bundle[] reply = new Bundle[1];
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                reply[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        }, "com.valrevio.Z7.work", null, null, new Bundle());
        Intent wizard = reply[0].getParcelable(AccountManager.KEY_INTENT);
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
