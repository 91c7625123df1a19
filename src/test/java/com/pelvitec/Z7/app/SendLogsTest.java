package com.pelvitec.Z7.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.valrevio.Z7.EngineProcess;
import com.valrevio.Z7.WithEngine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Send logs: the engine zips the app's logs and the screen mails the archive. */
@RunWith(RobolectricTestRunner.class)
public class SendLogsTest extends WithEngine {

    @Test
    public void engineZipsTheLogsAndTheScreenMailsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineProcess.start(app);
        Files.write(new File(app.getFilesDir(), "z7.log").toPath(), "started".getBytes());

        SendLogs screen = Robolectric.buildActivity(SendLogs.class).setup().get();
        Intent mail = null;
        for (int i = 0; i < 50 && mail == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            mail = shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("application/zip", mail.getType());
        Uri archive = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.valrevio.Z7.provider.file", archive.getAuthority());
        try (ZipFile zip = new ZipFile(archive.getPath())) {
            assertNotNull(zip.getEntry("z7.log"));
        }
        assertTrue(screen.isFinishing());
        // the archive and its folder are the app's own: other apps get it through the provider
        File archiveFile = new File(archive.getPath());
        for (File f : new File[] { archiveFile, archiveFile.getParentFile() }) {
            Set<PosixFilePermission> perms = Files.getPosixFilePermissions(f.toPath());
            assertFalse(f + " " + perms, perms.contains(PosixFilePermission.OTHERS_READ));
            assertFalse(f + " " + perms, perms.contains(PosixFilePermission.OTHERS_WRITE));
        }
    }
}
