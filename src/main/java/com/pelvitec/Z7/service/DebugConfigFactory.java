package com.pelvitec.Z7.service;

import android.net.Uri;

import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Factory to create a concrete debug configuration instance based on the given configuration source Uri.
 *
 */
public class DebugConfigFactory {
    /**
     * Create a concrete debug configuration instance based on the given configuration source Uri.
     * @param uri can be null, in which the NULL configuration instance is always read-only
     *  and returns only default values.
     * @return a AbstractDebugConfig implementation.
     */
    public static AbstractDebugConfig create(Uri uri) {
        Z7Logger.fine("DebugConfigCreator", "Creating debug configuration with URI: " + uri);
        if (uri == null) {
            return new DefaultDebugConfig();
        } else {
            // Only the "file" scheme has a reader. Any other scheme, like a null uri, gets
            // DefaultDebugConfig, which always returns the caller's default.
            String scheme = uri.getScheme();
            if ("file".equals(scheme)) {
                return new FileDebugConfig(uri);
            } else {
                return new DefaultDebugConfig();
            }
        }
    }
}
