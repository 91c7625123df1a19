package com.pelvitec.Z7.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.os.Process;
import com.pelvitec.Z7.shared.ServiceUris;
import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * Outside clients of the engine: an installed app whose meta-data names the client permission it
 * defines, and which holds it, becomes a client of its own when it first calls the engine; an
 * app without the meta-data is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class OutsideClientTest extends WithEngine {

    @Test
    public void appWithClientMetaDataAndItsPermissionRegistersOthersAreRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineProcess.start(app);
        CommonAdapter common = (CommonAdapter) EngineProcess.bind(app, ServiceUris.commonUri).binder;
        // The app's own client permission is signature-level: other apps' uids don't hold it.
        shadowOf(app).denyPermissions("com.valrevio.Z7.permission.CLIENT_PERMISSION");

        install(app, "com.example.other", 20002, null);
        assertTrue(callAs(app, 20002, common).startsWith("No client found for uid 20002"));

        install(app, "com.example.plugin", 20001, "com.example.plugin.permission.Z7_CLIENT");
        // a client of its own, beside the app's (1)
        assertEquals("client 2", callAs(app, 20001, common));
    }

    /** An installed app of the uid; with a permission, it defines and holds it, and its meta-data names it. */
    private static void install(Application app, String name, int uid, String permission) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        info.applicationInfo.metaData = new Bundle();
        if (permission != null) {
            info.applicationInfo.metaData.putString("Z7MetaData.ClientConfig.Permission", permission);
            info.applicationInfo.metaData.putInt("Z7MetaData.ClientConfig.ApiVersion", 1);
            PermissionInfo defined = new PermissionInfo();
            defined.name = permission;
            defined.packageName = name;
            info.permissions = new PermissionInfo[] {defined};
            shadowOf(app.getPackageManager()).addPermissionInfo(defined);
            // held (Robolectric's calling-permission check knows only grants to all callers)
            shadowOf(app).grantPermissions(permission);
        }
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, name);
    }

    /** A call of the app (uid) to the engine's common binder: the client it is, or the engine's refusal. */
    private static String callAs(Application app, int uid, CommonAdapter common) throws InterruptedException {
        String[] outcome = new String[1];
        Thread caller = new Thread(() -> {
            ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                    .setUid(uid).setPid(Process.myPid() + uid).build());
            try {
                common.registerCallbackWithFilter(null, null);
                outcome[0] = "client " + ClientConfigManager.getInstance(app).getCallingClientId();
            } catch (Exception e) {
                outcome[0] = e.getMessage();
            }
        });
        caller.start();
        caller.join();
        return outcome[0];
    }
}
