package com.valrevio.Z7;

import android.os.HandlerThread;
import com.pelvitec.Z7.app.ClientApplication;
import java.lang.reflect.Field;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Android makes the Application once per process start; Robolectric makes one for each test in the
 * same process and quits the last test's threads. Before it does, the UI's Z7.uiAction thread is
 * made anew, as a new process has it (named in META-INF/services).
 */
public class NewUiThread implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Field uiThread = ClientApplication.class.getDeclaredField("uiThread");
            uiThread.setAccessible(true);
            uiThread.set(null, new HandlerThread("Z7.uiAction"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
