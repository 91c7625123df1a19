package com.pelvitec.Z7.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.pelvitec.Z7.shared.ServiceUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The engine service as the system starts it: onCreate wires the client contexts, onBind maps
 * the binder URIs to the adapters.
 */
@RunWith(RobolectricTestRunner.class)
public class Z7ServiceTest {

    @Test
    public void createWiresEngineAndBindMapsUrisToAdapters() {
        ServiceController<Z7Service> controller = Robolectric.buildService(Z7Service.class);
        Z7Service service = controller.create().get();
        assertNotNull(service.syncManager);
        assertNotNull(service.triggerScheduler);

        IBinder common = service.onBind(new Intent(Z7Service.INTENT_BIND, ServiceUris.commonUri));
        assertTrue(common instanceof CommonAdapter);
        // one common adapter is shared by every client
        assertSame(common, service.onBind(new Intent(Z7Service.INTENT_BIND, ServiceUris.commonUri)));
        assertTrue(service.onBind(new Intent(Z7Service.INTENT_BIND, ServiceUris.emailUri)) instanceof EmailAdapter);

        // a client built against another API version gets only the version binder
        IBinder old = service.onBind(new Intent(Z7Service.INTENT_BIND, Uri.parse("binder://IZ7Common?version=1")));
        assertTrue(old instanceof AppVersion);
        controller.destroy();
    }

    @Test
    public void bindWithoutUriGetsTheVersionBinder() {
        ServiceController<Z7Service> controller = Robolectric.buildService(Z7Service.class);
        Z7Service service = controller.create().get();
        // an explicit bind that names no interface gets the version binder, and the engine lives on
        assertTrue(service.onBind(new Intent(Z7Service.INTENT_BIND)) instanceof AppVersion);
        controller.destroy();
    }

    @Test
    public void bootStartWithoutAccountsStopsTheService() throws Exception {
        // the boot broadcast reaches the receiver that the manifest declares, which starts the
        // service with the boot intent wrapped
        Application app = RuntimeEnvironment.getApplication();
        Intent start = EngineStartTest.deliverToDeclaredReceivers(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Intent.ACTION_BOOT_COMPLETED,
                ((Intent) start.getParcelableExtra(Z7Service.EXTRA_ORIGINAL_INTENT)).getAction());

        ServiceController<Z7Service> controller = Robolectric.buildService(Z7Service.class, start);
        Z7Service service = controller.create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(start, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }
}
