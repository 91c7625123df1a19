package com.valrevio.Z7;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest and the resources that aapt built reach Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void manifestAndResourcesReachRobolectric() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.valrevio.Z7", app.getPackageName());
        assertEquals("Z7", app.getString(R.string.app_name));
    }
}
