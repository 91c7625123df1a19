package com.pelvitec.app.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import com.valrevio.Z7.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;

/**
 * The contacts hub with the engine running. The hub is off by BuildInfo, so there is no Ping
 * account: the hub's home sends the user to join, and joining hands the phone number to the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class PingHubWithEngineTest extends WithEngine {

    private Application app;

    @Before
    public void startUi() throws Exception {
        app = RuntimeEnvironment.getApplication();
        EngineProcess.startUiProcess(app);
        shadowOf(Looper.getMainLooper()).idle();
        // The screens call the engine from the UI's main thread too, which is the UI process's.
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                .setUid(Process.myUid()).setPid(Process.myPid() + 1).build());
    }

    /** The hub's home, as the manifest declares it, hands over to the join page. */
    private ProvJoin openJoin() {
        PingHomeScreen home = Robolectric.buildActivity(PingHomeScreen.class).setup().get();
        Intent toJoin = shadowOf(home).getNextStartedActivity();
        assertEquals(ProvJoin.class.getName(), toJoin.getComponent().getClassName());
        return Robolectric.buildActivity(ProvJoin.class, toJoin).setup().get();
    }

    /** The request to provision Ping that the UI sent to the engine, if any. */
    private Intent provisionRequest() {
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (started.hasExtra("ping_provision_phone_number")) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void joiningHandsThePhoneNumberToTheEngine() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5551234567");
        ProvJoin join = openJoin();
        join.findViewById(R.id.join_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(join.getString(R.string.msg_join_ping_registering),
                ((TextView) join.findViewById(R.id.ping_prov_title)).getText().toString());
        Intent request = provisionRequest();
        // The line number goes out normalized, with the country code.
        assertEquals("15551234567", request.getStringExtra("ping_provision_phone_number"));
        assertEquals(app.getPackageName(), request.getStringExtra("ping_package_name"));
        // The request goes to the engine that the manifest declares for it.
        ResolveInfo engine = app.getPackageManager().resolveService(request, 0);
        assertEquals("com.pelvitec.Z7.service.Z7Service", engine.serviceInfo.name);
    }

    @Test
    public void joiningOfflineShowsTheErrorAndStartsNothing() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ProvJoin join = openJoin();
        join.findViewById(R.id.join_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(join.getString(R.string.err_txt_ping_no_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(provisionRequest());
    }
}
