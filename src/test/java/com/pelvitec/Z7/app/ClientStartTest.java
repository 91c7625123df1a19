package com.pelvitec.Z7.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program's start in the UI process (ClientApplication from the manifest). */
@RunWith(RobolectricTestRunner.class)
public class ClientStartTest {

    @Test
    public void applicationBuildsTheClientLibraryAndSavesTheFirstRunSettings() {
        ClientApplication app = (ClientApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.getAccountManager());
        assertNotNull(app.getServiceClient());
        assertNotNull(app.getConnection());
        assertNotNull(app.getUiLooper());
        assertTrue(app.getSharedPreferences("ClientPreferences", 0).getBoolean("initialSettingsSaved", false));
    }
}
