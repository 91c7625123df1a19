package com.valrevio.Z7;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import com.pelvitec.Z7.app.ClientApplication;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import org.robolectric.shadows.ShadowBinder;

/**
 * Robolectric runs the UI and the engine (":engine") in one process. This sets them apart as
 * Android does: binds create the services that the manifest declares (robolectric.bindRealServices;
 * call bindDeclaredServices from @BeforeClass, before the Application binds, and plainBinds from
 * @AfterClass), the UI's calls to the engine go out on its Z7.uiAction thread with the identity of
 * another process of the same app, and the app holds the client permission that it defines and
 * requests, as Android grants it at install.
 */
public final class EngineProcess {

    private static final String CLIENT_PERMISSION = "com.valrevio.Z7.permission.CLIENT_PERMISSION";

    private EngineProcess() {
    }

    public static void bindDeclaredServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    public static void plainBinds() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Gives the UI's thread the other process's identity; call before the main looper first idles. */
    public static void startUiProcess(Application app) throws InterruptedException {
        shadowOf(app).grantPermissions(CLIENT_PERMISSION);
        shadowOf(app).grantPermissions(Process.myPid() + 1, Process.myUid(), CLIENT_PERMISSION);
        CountDownLatch set = new CountDownLatch(1);
        new Handler(((ClientApplication) app).getUiLooper()).post(() -> {
            ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                    .setUid(Process.myUid()).setPid(Process.myPid() + 1).build());
            set.countDown();
        });
        set.await();
    }

    /** Binds to the engine for the binder URI (ServiceUris) and returns its binder. */
    public static Connection bind(Application app, Uri uri) {
        Connection connection = new Connection();
        app.bindService(new Intent("com.valrevio.Z7.service.BIND", uri).setPackage(app.getPackageName()),
                connection, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return connection;
    }

    /** The engine's part of the given type, as a binder (or any object) holds it in a field. */
    public static Object part(Object holder, String type) throws Exception {
        for (Field field : holder.getClass().getDeclaredFields()) {
            if (field.getType().getName().equals(type)) {
                field.setAccessible(true);
                return field.get(holder);
            }
        }
        throw new AssertionError(holder.getClass().getName() + " holds no " + type);
    }

    public static class Connection implements ServiceConnection {
        public ComponentName name;
        public IBinder binder;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            this.name = name;
            this.binder = binder;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
