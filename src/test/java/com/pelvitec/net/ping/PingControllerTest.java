package com.pelvitec.net.ping;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.service.eas.policies.PolicyAdminReceiver;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.settings.PreferencesFactory;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.activesync.SessionManager;
import com.pelvitec.activesync.SyncSession;
import com.valrevio.Z7.EngineProcess;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import standin.eas.EasStandInServer;

/**
 * The push interval as the engine's ActiveSync account uses it: the account, added as the wizard
 * adds it, pings the loopback stand-in; quiet pings (the stand-in answers status 1 early) make
 * the controller lengthen its heartbeat, and each running ping holds its watchdog start time.
 */
@RunWith(RobolectricTestRunner.class)
public class PingControllerTest {

    @BeforeClass
    public static void bindDeclaredServices() {
        EngineProcess.bindDeclaredServices();
    }

    @AfterClass
    public static void plainBinds() {
        EngineProcess.plainBinds();
    }

    @Test
    public void quietPingsLengthenTheHeartbeat() throws Exception {
        EasStandInServer server = new EasStandInServer(new SequenceInputStream(
                new ByteArrayInputStream("pingWaitMillis=200\n".getBytes("UTF-8")),
                new FileInputStream("stubs/standin/eas/mailbox.txt")));
        Field policy = PolicyFactory.class.getDeclaredField("instance");
        policy.setAccessible(true);
        policy.set(null, null);
        int port = server.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Z7Preferences brand = PreferencesFactory.getClientPreferences(app, 1);
            brand.newEditor().addBoolean("is_relayless", true).commit();
            ShadowDevicePolicyManager admin = shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE));
            admin.setActiveAdmin(new ComponentName(app, PolicyAdminReceiver.class));
            admin.setActivePasswordSufficient(true);
            EngineProcess.startUiProcess(app);
            shadowOf(Looper.getMainLooper()).idle();
            waitFor(() -> brand.getString("relay_address", null) != null);
            brand.newEditor().addBoolean("service_discovery_enabled", true).commit();

            Bundle login = new Bundle();
            login.putString("username", "test@example.com");
            login.putString("email", "test@example.com");
            login.putString("password", "secret");
            login.putString("url", "http://127.0.0.1:" + port);
            login.putString("_connector", "eas");
            login.putInt("isp_type", 8);
            login.putBoolean("ignore_cert", false);
            login.putInt("account_scope", 8);
            ((ClientApplication) app).createImSession(app).getSyncer().addAccount(login, null);

            waitFor(() -> Collections.frequency(server.getCommands(), "Ping") >= 3);
            SyncSession session = SessionManager.getInstance().getSession(1);
            assertTrue(session.getState() instanceof PingController);
            PingController control = (PingController) session.getState();
            // Started with 900 s; two quiet answers have added at least one 900 s step.
            assertTrue("heartbeat " + control.heartbeat, control.heartbeat >= 1800);
            // The running ping marked its start, from which a dropped ping's length is measured.
            assertTrue(control.lastPingTime > 0);
        } finally {
            server.stop();
            SessionManager.getInstance().closeSession(1);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
