package com.pelvitec.eas.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A message body kept in a temporary file of the cache directory: written through
 * getOutputStream, then read back or sent as a file; close/release deletes it.
 */
public class TempFile {
    private static File cacheDir;

    private final File file;
    private OutputStream out;

    public TempFile() throws IOException {
        file = File.createTempFile("eas", ".tmp", cacheDir);
    }

    public static void setCacheDir(File dir) {
        cacheDir = dir;
    }

    public static void setTempDirectory(File dir) {
        setCacheDir(dir);
    }

    public OutputStream getOutputStream() throws IOException {
        if (out == null) {
            out = new FileOutputStream(file);
        }
        return out;
    }

    /** Closes the output written so far and returns the file. */
    public File getFile() throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }
        return file;
    }

    public File getTempFile() throws IOException {
        return getFile();
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(getFile());
    }

    public void close() {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            // the file is deleted anyway
        }
        out = null;
        file.delete();
    }

    public void release() {
        close();
    }
}
