package com.pelvitec.Z7.app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.pelvitec.Z7.app.email.RealTabs;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.valrevio.Z7.EngineProcess;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

/**
 * The IM screens with the engine running, opened from the intents that the manifest declares.
 * IM is off by BuildInfo, so no IM account exists: the screens open empty and an IM link leads to
 * the setup of an IM account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
        RealTabs.Local.class})
public class ImScreensWithEngineTest {

    @BeforeClass
    public static void bindDeclaredServices() {
        EngineProcess.bindDeclaredServices();
    }

    @AfterClass
    public static void plainBinds() {
        EngineProcess.plainBinds();
    }

    private Application app;

    @Before
    public void startUi() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        EngineProcess.startUiProcess(app);
        shadowOf(Looper.getMainLooper()).idle();
        // The screens call the engine from the UI's main thread too, which is the UI process's.
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                .setUid(Process.myUid()).setPid(Process.myPid() + 1).build());
    }

    /** Starts the activity that the manifest resolves the intent to. */
    private Activity open(Intent intent) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        Activity screen = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class),
                new Intent(intent).setClassName(app, info.activityInfo.name)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void imFrontOpensWithoutAccountTabs() throws Exception {
        Activity front = open(new Intent("com.valrevio.Z7.ACTION_IM"));
        assertEquals(ImFront.class, front.getClass());
        assertTrue(!front.isFinishing());
        // No IM account: the strip of account tabs is hidden.
        assertEquals(View.GONE, front.findViewById(android.R.id.tabs).getVisibility());
    }

    @Test
    public void imLinkWithoutImAccountStartsTheImSetup() throws Exception {
        Activity link = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("imto://msn/jane@example.com")));
        assertEquals(ImUrlActivity.class, link.getClass());
        Intent next = shadowOf(link).getNextStartedActivity();
        assertEquals(Provisioning.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("filter", 0));
        assertEquals("msn", next.getStringExtra("provider_name"));
        assertTrue(link.isFinishing());
    }
}
