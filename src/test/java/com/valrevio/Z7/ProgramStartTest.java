package com.valrevio.Z7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.shared.ServiceUris;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;

/**
 * Starts the program as Android does, from the manifest: its Application (ClientApplication), the
 * engine service that the UI's binds name (created and handed each bind, as Android does for a
 * declared service), and the launcher activity, following the screens that it opens. The README's
 * start command runs this test; it prints what the first screen shows and the engine's state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStartTest {

    /** Binds create the services that the manifest declares, as Android does. */
    @BeforeClass
    public static void bindDeclaredServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @AfterClass
    public static void plainBinds() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void programStartsAndShowsTheSetupWizard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ClientApplication);
        System.out.println("Application: " + app.getClass().getName());

        // Robolectric runs the UI and the engine (":engine") in one process. The UI's calls to
        // the engine go out on its Z7.uiAction thread, which gets the identity of another process
        // of the same app, so that the engine sees them as Android shows them to it; the app holds
        // the client permission that it defines and requests, as Android grants it at install.
        shadowOf(app).grantPermissions("com.valrevio.Z7.permission.CLIENT_PERMISSION");
        shadowOf(app).grantPermissions(Process.myPid() + 1, Process.myUid(),
                "com.valrevio.Z7.permission.CLIENT_PERMISSION");
        CountDownLatch uiProcess = new CountDownLatch(1);
        new Handler(((ClientApplication) app).getUiLooper()).post(() -> {
            ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                    .setUid(Process.myUid()).setPid(Process.myPid() + 1).build());
            uiProcess.countDown();
        });
        uiProcess.await();

        // The UI's binds create the engine service that the manifest declares for them, and a
        // bind of our own reaches the same engine.
        shadowOf(Looper.getMainLooper()).idle();
        EngineConnection engine = new EngineConnection();
        assertTrue(app.bindService(new Intent("com.valrevio.Z7.service.BIND", ServiceUris.commonUri)
                .setPackage(app.getPackageName()), engine, Context.BIND_AUTO_CREATE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.pelvitec.Z7.service.Z7Service", engine.name.getClassName());
        Object clients = engineField(engine.binder, "com.pelvitec.contact.ServiceManager");
        List<?> contexts = List.of();
        for (int i = 0; i < 50 && contexts.isEmpty(); i++) {
            Thread.sleep(100);
            contexts = (List<?>) clients.getClass().getMethod("getClientContexts").invoke(clients);
        }
        System.out.println("Engine: " + engine.name.getClassName() + ", client contexts: " + contexts);
        assertFalse(contexts.isEmpty());

        // The launcher, and the screens that it opens while there is no account.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("Launcher: " + screen.getClass().getName());
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                break;
            }
            screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            System.out.println("  opens " + screen.getClass().getName());
        }
        shadowOf(Looper.getMainLooper()).idle();

        View root = screen.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("First screen: " + screen.getClass().getName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        savePicture(root, new File(System.getProperty("start.picture", "target/first-screen.png")));

        assertEquals("com.pelvitec.Z7.app.provisioning.ProvWelcome", screen.getClass().getName());
        assertFalse(texts.isEmpty());
    }

    /** The engine's part of the given type, as the common binder holds it. */
    private static Object engineField(Object binder, String type) throws Exception {
        for (Field field : binder.getClass().getDeclaredFields()) {
            if (field.getType().getName().equals(type)) {
                field.setAccessible(true);
                return field.get(binder);
            }
        }
        throw new AssertionError("the engine's binder holds no " + type);
    }

    private static class EngineConnection implements ServiceConnection {
        ComponentName name;
        IBinder binder;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            this.name = name;
            this.binder = binder;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static void savePicture(View root, File file) throws Exception {
        int width = 480;
        int height = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
