/*
 * Holds one client's registration (package, permission, optional key, API version and debug URI)
 * and moves it between three forms: the app's manifest meta-data, a row read from a Clients table
 * cursor, and ContentValues for inserting that row.
 */
package com.pelvitec.Z7.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvitec.crypto.CryptoUtils;

public class ClientConfig {
    String packageName;  

    String permission;

    /**
     * Set to 64 fresh random bytes when loaded from a manifest that sets UseEncryption, otherwise
     * null; a null column in a cursor row also yields null.
     */
    byte[] key;

    int version;

    String debugUri;  

    private ClientConfig() {
    }

    /**
     * Reads the five columns by name; getColumnIndexOrThrow throws IllegalArgumentException if any
     * of them is missing from the cursor.
     */
    public ClientConfig(Cursor cursor) {
        packageName = cursor.getString(cursor.getColumnIndexOrThrow("package_name"));
        permission = cursor.getString(cursor.getColumnIndexOrThrow("permission"));
        key = cursor.getBlob(cursor.getColumnIndexOrThrow("key"));
        version = cursor.getInt(cursor.getColumnIndexOrThrow("version"));
        debugUri = cursor.getString(cursor.getColumnIndexOrThrow("debug_uri"));
    }

    @Override
    public String toString() {
        // Reports only whether a key is present, never its bytes, and leaves out the debug URI.
        StringBuffer sb = new StringBuffer();
        sb.append("ClientConfig [");
        sb.append(" permission:").append(permission);
        sb.append(" packageName:").append(packageName);
        sb.append(" enc:").append(key != null);
        sb.append(" version:").append(version);

        return sb.append(']').toString();
    }

    /**
     * Returns null unless the meta-data has the Permission entry. The other entries are optional:
     * the version defaults to 0, and a new key is generated on every load.
     */
    private static ClientConfig fromApplicationInfo(ApplicationInfo info) {
        ClientConfig config = null;
        if (info.metaData == null) {
            return null;
        }

        if (!info.metaData.containsKey("Z7MetaData.ClientConfig.Permission")) {
            return null;
        }

        config = new ClientConfig();
        config.packageName = info.packageName;
        config.permission = info.metaData.getString("Z7MetaData.ClientConfig.Permission");
        config.debugUri = info.metaData.getString("Z7MetaData.ClientConfig.DebugUri");
        config.version = info.metaData.getInt("Z7MetaData.ClientConfig.ApiVersion", 0);
        if (info.metaData.getBoolean("Z7MetaData.ClientConfig.UseEncryption")) {
            config.key = CryptoUtils.randomBytes(64);
        }

        return config;
    }

    public static ClientConfig load(Context ctx, String packageName) throws PackageManager.NameNotFoundException {
        PackageManager manager = ctx.getPackageManager();
        ApplicationInfo info = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        return fromApplicationInfo(info);
    }

    public byte[] getKey() {
        return key;
    }

    public Uri getDebugUri() {
        // A null or empty stored string yields null rather than an empty Uri.
        return TextUtils.isEmpty(debugUri) ? null : Uri.parse(debugUri);
    }

    /** The debug configuration source, as the client contexts ask for it. */
    public Uri getDebugSettings() {
        return getDebugUri();
    }

    /**
     * Uses the same column names that the cursor constructor reads, so a stored row loads back as
     * an equal config; when key is null the insert sets no key value.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("permission", permission);
        cv.put("package_name", packageName);
        cv.put("version", version);
        if (key != null) {
            cv.put("key", key);
        }
        cv.put("debug_uri", debugUri);
        return cv;
    }
}
