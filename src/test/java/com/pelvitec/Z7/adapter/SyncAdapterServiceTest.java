package com.pelvitec.Z7.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * The sync adapters as Android's sync manager calls them: bound with the SyncAdapter action, a
 * sync is started on the adapter's binder and reports back through its sync context.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterServiceTest {

    /** The sync context that Android's sync manager hands the adapter: counts down when the sync finishes. */
    static class Finished extends ISyncContext.Stub {
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void sendHeartbeat() {
        }

        @Override
        public void onFinished(SyncResult result) {
            done.countDown();
        }
    }

    @Test
    public void automaticSyncsFinishWithoutCallingTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IBinder binder = Robolectric.buildService(SyncAdapterService.WorkEasContactsSyncAdapterService.class)
                .create().get().onBind(new Intent("android.content.SyncAdapter"));
        assertNotNull(binder);
        Account account = new Account("test@example.com", "com.valrevio.Z7.eas");
        int binds = shadowOf(app).getBoundServiceConnections().size();
        // The sync manager calls from the system
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                .setUid(Process.SYSTEM_UID).setPid(Process.myPid() + 2).build());

        Finished automatic = new Finished();
        ISyncAdapter.Stub.asInterface(binder).startSync(automatic, "com.android.contacts", account, new Bundle());
        assertTrue(automatic.done.await(5, TimeUnit.SECONDS));

        // A manual sync of an account that holds no engine account id ends at once as well.
        Bundle manual = new Bundle();
        manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        Finished unpaired = new Finished();
        ISyncAdapter.Stub.asInterface(binder).startSync(unpaired, "com.android.contacts", account, manual);
        assertTrue(unpaired.done.await(5, TimeUnit.SECONDS));
        ShadowBinder.reset();
        assertEquals(binds, shadowOf(app).getBoundServiceConnections().size());
    }
}
