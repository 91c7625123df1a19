package com.pelvitec.account.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pelvitec.Z7.account2.ApiServiceBinder;
import com.pelvitec.Z7.account2.CommonServiceBinder;
import com.pelvitec.Z7.account2.ServiceHolder;
import com.pelvitec.Z7.common.RecordingEmailStub;
import com.pelvitec.Z7.common.Z7IncompatibleVersionStub;
import com.pelvitec.Z7.shared.ServiceUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.InvalidParameterException;
import java.util.List;

/**
 * An account call binds the engine's email service by its URI, queues until the binder arrives,
 * and then runs against it; an engine of another version is refused.
 */
// A plain Application: the client library is built here by the test, not by the app's start.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountApiBindingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private AccountApiImpl accountBoundTo(android.os.IBinder engine) {
        Intent bind = new Intent("com.valrevio.Z7.service.BIND", ServiceUris.emailUri).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, "com.pelvitec.Z7.service.Z7Service"), engine);
        return new AccountApiImpl(7, app, new ServiceHolder(app, new ApiServiceBinder(app)),
                new ServiceHolder(app, new CommonServiceBinder(app)), new Handler(Looper.getMainLooper()));
    }

    @Test
    public void reloginReachesTheEngineOnceBound() {
        RecordingEmailStub engine = new RecordingEmailStub();
        AccountApiImpl account = accountBoundTo(engine);

        account.relogin("secret");
        account.setUserName("alice");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("relogin", 7, "secret"), engine.calls.get(0));
        assertEquals(List.of("setFolderName", 7, "alice", false), engine.calls.get(1));
    }

    @Test
    public void engineOfAnotherVersionIsRefused() {
        AccountApiImpl account = accountBoundTo(new Z7IncompatibleVersionStub() {
            public String getIdentifier() { return "1.0"; }
        });

        account.reloginIgnoringCertificate();
        assertThrows(InvalidParameterException.class, () -> shadowOf(Looper.getMainLooper()).idle());
    }
}
