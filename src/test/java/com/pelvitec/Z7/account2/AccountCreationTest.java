package com.pelvitec.Z7.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.pelvitec.Z7.common.RecordingCommonStub;
import com.pelvitec.Z7.shared.ServiceUris;
import com.pelvitec.account.proxy.Validatable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The setup screens create an account through the client library: the request waits for the
 * engine's common service, is sent with sendRequest, and the new account id comes back to the
 * screen's callback. The events registrar registers its listener with the same service.
 */
// A plain Application: the client library is built here by the test, not by the app's start.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountCreationTest {

    @Test
    public void addAccountSendsTheRequestAndReportsTheNewAccount() {
        Application app = RuntimeEnvironment.getApplication();
        List<Object> seen = new ArrayList<>();
        Intent bind = new Intent("com.valrevio.Z7.service.BIND", ServiceUris.commonUri).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, "com.pelvitec.Z7.service.Z7Service"), new RecordingCommonStub(seen));

        ServiceManager manager = new ServiceManager(app, Looper.getMainLooper());
        ConnectionManager connections = new ConnectionManager(manager, new TaskQueueImpl());
        final List<Object> results = new ArrayList<>();
        Bundle request = new Bundle();
        request.putString("username", "alice@example.com");

        connections.getSyncer().addAccount(request, new BaseLifecycleListener() {
            @Override
            public void onResult(Object result) {
                results.add(result);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // The events registrar has registered its account events listener with the engine too.
        assertTrue(seen.stream().anyMatch(o -> o instanceof AccountEventsHandler));
        assertTrue(seen.contains("alice@example.com"));
        assertEquals(1, results.size());
        assertTrue(((Validatable) results.get(0)).isValid());
    }
}
