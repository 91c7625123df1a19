package com.pelvitec.Z7.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.valrevio.Z7.provider.Z7FileSystemProviderImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Saved attachments and log archives are handed to other apps through the file provider.
 */
@RunWith(RobolectricTestRunner.class)
public class Z7FileSystemProviderTest {

    @Test
    public void servesFilesReadOnly() throws Exception {
        Robolectric.buildContentProvider(Z7FileSystemProviderImpl.class).create();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("hello".getBytes("UTF-8"));
        out.close();
        // As the attachment download builds it: the file path under the provider's authority
        Uri uri = Uri.parse(file.getAbsolutePath()).buildUpon().scheme("content")
                .authority("com.valrevio.Z7.provider.file").build();

        Cursor c = resolver.query(uri, null, null, null, null);
        c.moveToFirst();
        assertEquals("report.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(5, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        c.close();

        ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        assertEquals('h', in.read());
        in.close();
        try {
            resolver.openFileDescriptor(uri, "w");
            fail("write access");
        } catch (SecurityException expected) {
        }
    }
}
