/*
 * Loads debug properties into the inherited Properties object from a file named by a file: Uri.
 * Loading runs on the first readSetting call made through AbstractDebugConfig. Every path through
 * loadFromSource returns true, so the base class marks loading finished even when the source is
 * malformed, missing or unreadable, and it is not retried.
 */
package com.pelvitec.Z7.service;

import android.net.Uri;

import com.pelvitec.Z7.common.StorageUtils;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Implementation of AbstractDebugConfig that reads settings from a file.
 *
 */
public class FileDebugConfig extends AbstractDebugConfig {
    private Uri uri;

    public FileDebugConfig(Uri uri) {
        this.uri = uri;
    }

    @Override
    protected void logSettings() {
        super.logSettings();
        Z7Logger.fine("DebugFileConfiguration", "  Debug configuration source uri: " +
                uri);
    }

    @Override
    protected boolean loadFromSource() {
        File file;
        try {
            file = new File(new URI(uri.toString()));
        } catch (URISyntaxException ex) {
            Z7Logger.warning("DebugFileConfiguration", "Badly formatted Uri for file scheme: " +
                    uri);
            return true;
        }

        // Files off external storage are read directly; files on it are read only when external
        // storage is currently readable.
        if (!StorageUtils.isOnExternalStorage(file) ||
                StorageUtils.isExternalStorageReadable()) {
            // A missing or unreadable file is skipped without a warning.
            if (file.exists() && file.canRead()) {
                InputStream is = null;
                try {
                    is = new FileInputStream(file);
                    properties.load(is);
                } catch (FileNotFoundException ex) {
                    Z7Logger.warning("DebugFileConfiguration",
                            "Configuration " + file + " (" + uri + ") not found", ex);
                } catch (IOException ex) {
                    Z7Logger.warning("DebugFileConfiguration",
                            "Failed to read " + file + " (" + uri + ") not found", ex);
                } finally {
                    // Closing in finally releases the stream whether load succeeded or threw.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // Closing failures are ignored
                        }
                    }
                }
            }
        } else {
            Z7Logger.warning("DebugFileConfiguration", "Can't initialize debug configurations because SDCard is not available.");
        }
        return true;
    }
}
