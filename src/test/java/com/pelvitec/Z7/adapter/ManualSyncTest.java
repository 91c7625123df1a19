package com.pelvitec.Z7.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;

import com.pelvitec.Z7.adapter.SyncAdapterServiceTest.Finished;
import com.pelvitec.Z7.account.AccountHelper;
import com.pelvitec.Z7.app.AccountTypeHelper;
import com.pelvitec.Z7.provider.AddressBook;
import com.pelvitec.mail.EasAccountSetup;
import com.valrevio.Z7.EngineProcess;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * "Sync now" for an ActiveSync account's contacts and calendar (both on): Android's sync manager
 * binds the sync adapter service that the manifest declares for the account type and authority, and
 * the adapter, in the app's process, has the engine sync that content with the server, waiting for
 * the engine's sync-done event.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualSyncTest extends EasAccountSetup {

    private final java.util.List<EngineProcess.Connection> binds = new java.util.ArrayList<EngineProcess.Connection>();

    @After
    public void unbind() {
        for (EngineProcess.Connection connection : binds) {
            app.unbindService(connection);
        }
    }

    @Test
    public void syncNowReachesTheEngine() throws Exception {
        AddressBook.install();
        String calendar = com.pelvitec.Z7.service.account.ClientCalendarSyncDataStore.AUTHORITY;
        addAccountSyncing(ContactsContract.AUTHORITY, calendar);
        Account account = AccountHelper.getInstance(app).getAccount(AccountTypeHelper.getAccountTypeForIsp("eas"), 1);
        // the first syncs of the contacts collection (7): a sync key, then the items
        waitFor(() -> syncs("7") >= 2);
        int syncs = syncs("7");

        Bundle manual = new Bundle();
        manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, manual);
        Finished finished = syncAsTheSystem(account, ContactsContract.AUTHORITY);
        for (int i = 0; i < 100 && finished.done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            finished.done.await(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, finished.done.getCount());
        waitFor(() -> syncs("7") > syncs);
        assertTrue(syncs("7") > syncs);

        // the calendar (6), whose sync is on too
        waitFor(() -> syncs("6") >= 2);
        int calendarSyncs = syncs("6");
        ContentResolver.requestSync(account, calendar, manual);
        finished = syncAsTheSystem(account, calendar);
        for (int i = 0; i < 100 && finished.done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            finished.done.await(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, finished.done.getCount());
        waitFor(() -> syncs("6") > calendarSyncs);
        assertTrue(syncs("6") > calendarSyncs);
    }

    /**
     * As the sync manager runs a requested sync: the service declared for the account's type and
     * the authority, bound with the SyncAdapter action, is started with the request's extras.
     */
    private Finished syncAsTheSystem(Account account, String authority) throws Exception {
        Bundle extras = ShadowContentResolver.getStatus(account, authority).syncExtras;
        IBinder binder = null;
        PackageManager pm = app.getPackageManager();
        for (ResolveInfo service : pm.queryIntentServices(new Intent("android.content.SyncAdapter")
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = service.serviceInfo.loadXmlMetaData(pm, "android.content.SyncAdapter");
            while (xml.next() != XmlResourceParser.START_TAG) {
            }
            String ns = "http://schemas.android.com/apk/res/android";
            if (account.type.equals(xml.getAttributeValue(ns, "accountType"))
                    && authority.equals(xml.getAttributeValue(ns, "contentAuthority"))) {
                assertTrue(binder == null);
                EngineProcess.Connection connection = new EngineProcess.Connection();
                app.bindService(new Intent("android.content.SyncAdapter").setClassName(app, service.serviceInfo.name),
                        connection, android.content.Context.BIND_AUTO_CREATE);
                shadowOf(Looper.getMainLooper()).idle();
                binds.add(connection);
                binder = connection.binder;
            }
        }
        assertNotNull(authority, binder);
        Finished finished = new Finished();
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        // the sync manager calls from the system
        ShadowBinder.CallingIdentity test = ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity
                .newBuilder().setUid(Process.SYSTEM_UID).setPid(Process.myPid() + 2).build());
        try {
            ISyncAdapter.Stub.asInterface(binder).startSync(finished, authority, account, extras);
        } finally {
            ShadowBinder.setCallingIdentityForCurrentThread(test);
        }
        inAppProcess(before, "SyncAdapterThread", "SyncAdapterHelper");
        return finished;
    }

    /**
     * The sync adapter service runs in the app's main process, not the engine's: its threads (the
     * sync thread and the helper's callback thread, those that the sync started) call the engine
     * with that process's identity.
     */
    private static void inAppProcess(java.util.Set<Thread> before, String... threadNames) throws Exception {
        Field byThread = ShadowBinder.class.getDeclaredField("callingIdsByThread");
        byThread.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<Thread, ShadowBinder.CallingIdentity> identities = (Map<Thread, ShadowBinder.CallingIdentity>) byThread.get(null);
        for (String name : threadNames) {
            Thread found = null;
            for (int i = 0; i < 50 && found == null; i++) {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t.getName().startsWith(name) && !before.contains(t)) {
                        found = t;
                    }
                }
                if (found == null) {
                    Thread.sleep(20);
                }
            }
            assertNotNull(name, found);
            identities.put(found, ShadowBinder.CallingIdentity.newBuilder()
                    .setUid(Process.myUid()).setPid(Process.myPid() + 1).build());
        }
    }

    /** How many sync keys the server has given for the collection (one a Sync). */
    private int syncs(String collection) {
        synchronized (server) {
            try {
                Field states = standin.eas.EasStandInServer.class.getDeclaredField("syncStates");
                states.setAccessible(true);
                Map<?, ?> keys = (Map<?, ?>) ((Map<?, ?>) states.get(server)).get(collection);
                return keys == null ? 0 : keys.size();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
