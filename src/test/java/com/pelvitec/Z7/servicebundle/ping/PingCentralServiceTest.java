package com.pelvitec.Z7.servicebundle.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;

import com.pelvitec.Z7.common.contact.PingContactsContract;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Clients;
import com.pelvitec.Z7.provider.AddressBook;
import com.pelvitec.Z7.service.Z7BroadcastReceiver;
import com.valrevio.Z7.EngineProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The contacts hub's service, off in this build (BuildInfo) and started as the code starts it:
 * at boot, when a Ping chat account exists, the engine's receiver starts it; it then takes the
 * address book's contacts into the hub.
 */
@RunWith(RobolectricTestRunner.class)
public class PingCentralServiceTest {

    private Application app;
    private ContentResolver resolver;

    @Before
    public void newProcess() throws Exception {
        EngineProcess.newProcess();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Robolectric.buildContentProvider(com.valrevio.Z7.provider.Z7ContentProviderImpl.class).create();
        AddressBook.install();
    }

    private ServiceController<PingCentralService> startedAtBoot() {
        new Z7BroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo service = app.getPackageManager().resolveService(started, 0);
            if (service != null && service.serviceInfo.name.equals(PingCentralService.class.getName())) {
                return Robolectric.buildService(PingCentralService.class, started).create().startCommand(0, 1);
            }
        }
        return null;
    }

    @Test
    public void startsAtBootWithAPingAccountAndTakesInTheAddressBook() throws Exception {
        assertFalse(PingUtils.isPingEnabled(app));
        // no Ping chat account: the receiver leaves the service alone
        assertEquals(null, startedAtBoot());

        ContentValues client = new ContentValues();
        client.put("package_name", app.getPackageName());
        long clientId = Long.parseLong(resolver.insert(Clients.clientsUri, client).getLastPathSegment());
        ContentValues account = new ContentValues();
        account.put("account_id", 4);
        account.put("client_id", clientId);
        account.put("name_id", "mylife");
        account.put("scope", 5);
        account.put("status", 0);
        resolver.insert(Accounts.accountsUri, account);
        ContentValues ann = new ContentValues();
        ann.put("_id", 7);
        ann.put("lookup", "ann-key");
        ann.put("display_name", "Ann");
        resolver.insert(ContactsContract.Contacts.CONTENT_URI, ann);

        ServiceController<PingCentralService> hub = startedAtBoot();
        assertTrue(hub != null);
        assertFalse(shadowOf(hub.get()).isStoppedBySelf());
        String name = null;
        for (int i = 0; i < 50 && name == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            try (Cursor c = resolver.query(PingContactsContract.PING_CONTACTS_URI, new String[] { "display_name" },
                    "lookup_key=?", new String[] { "ann-key" }, null)) {
                name = c != null && c.moveToFirst() ? c.getString(0) : null;
            }
        }
        hub.destroy();
        assertEquals("Ann", name);
    }
}
