package com.pelvitec.Z7.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A package is a client only when its application meta-data names the client permission; the
 * debug configuration URI comes from the same meta-data.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientConfigTest {

    @Test
    public void clientConfigIsReadFromApplicationMetaData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String pkg = context.getPackageName();
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(pkg);

        info.applicationInfo.metaData = new Bundle();
        assertNull(ClientConfig.load(context, pkg));

        info.applicationInfo.metaData.putString("Z7MetaData.ClientConfig.Permission", "com.valrevio.Z7.permission.CLIENT_PERMISSION");
        info.applicationInfo.metaData.putString("Z7MetaData.ClientConfig.DebugUri", "file:///sdcard/Z7/debug.properties");
        ClientConfig config = ClientConfig.load(context, pkg);
        assertEquals("com.valrevio.Z7.permission.CLIENT_PERMISSION", config.permission);
        assertEquals("file:///sdcard/Z7/debug.properties", config.getDebugSettings().toString());
        assertNull(config.getKey());
    }
}
