/*
 * Serves the resources table, where each row's resource_base_id also names a file in the
 * app-private res_dl directory. Insert creates that file when no _data path is given and records
 * its absolute path. Delete removes the files of the matching rows before deleting the rows, and
 * both refuse paths that resolve outside the directory. Queries filter by an optional base id
 * taken from the second URI path segment.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvitec.Z7.service.ClientConfigManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.util.SelectionBuilder;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Handles the resources table.
 * 
 */
class ResourcesOpHandler extends SimpleOpHandler {

    ResourcesOpHandler(ClientConfigManager session, Context context) {
        super(session, context);
    }

    @Override
    public int delete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        // 1. Remove the files of the matching resources
        // 2. Remove the entries from the database.
        Cursor cursor = null;
        try {
            // Files are removed first, so if the row delete then fails those rows remain without
            // their files.
            cursor = query(db, uri, new String[] { "resource_base_id" }, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                String baseId = cursor.getString(0);
                File itemDir = getContext().getDir("res_dl", Context.MODE_PRIVATE);
                File f = new File(itemDir, baseId);
                // A base id such as "../x" resolves outside res_dl and is skipped, so no file
                // outside the directory is deleted.
                if (isInsideDir(itemDir, f) && f.exists()) {
                    f.delete();
                }
            }
            return super.delete(db, uri, selection, selectionArgs);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd.seven.resource";
    }

    @Override
    public Uri insert(SQLiteDatabase db, Uri uri, ContentValues values) {
        // if _data is not present add a path to file
        ContentValues cv = new ContentValues(values);
        if (!cv.containsKey("_data")) {
            String baseId = cv.getAsString("resource_base_id");
            try {
                File f = createResourceFile(baseId);
                cv.put("_data", f.getAbsolutePath());
            } catch (IOException e) {
                Z7Logger.severe("ResourceOpHdlr", "Couldn't initialize resource file for " + cv.getAsString("resource_base_id"), e);
            }
        }
        return super.insert(db, uri, cv);
    }

    @Override
    protected SelectionBuilder buildSelection(Uri uri, String selection, String[] selectionArgs) {
        SelectionBuilder sb = new SelectionBuilder();
        if (!TextUtils.isEmpty(selection)) {
            sb.addSelectionWithArgs(selection, selectionArgs);
        }

        String baseId = "";
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() > 1) {
            baseId = pathSegments.get(1);
        }
        if (!TextUtils.isEmpty(baseId)) {
            // Example: second segment abc adds resource_base_id=? with abc after any caller
            // selection.
            sb.addSelectionWithArg("resource_base_id=?", baseId);
        }
        return sb;
    }

    private File createResourceFile(String baseId) throws IOException {
        File itemDir = getContext().getDir("res_dl", Context.MODE_PRIVATE);
        File itemFile = new File(itemDir, baseId);
        // Rejected before createNewFile so nothing is created outside res_dl; an existing file is
        // reused as is.
        if (!isInsideDir(itemDir, itemFile)) {
            throw new IOException("Resource file outside of resource directory: " + baseId);
        }
        if (!itemFile.exists()) {
            itemFile.createNewFile();
        }
        return itemFile;
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Canonical paths resolve .. and symbolic links; the trailing separator stops a
            // sibling such as res_dl2 from counting as inside, and the directory itself is not
            // inside. Resolution errors count as outside.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected String getTables() {
        return "resources";
    }

    @Override
    protected String getTableName() {
        return "resources";
    }

    @Override
    protected String getSortOrder() {
        return "_id ASC";
    }

    // The resources table keeps its own timestamp column and has no created/modified columns
    @Override
    protected ContentValues stampCreated(Uri uri, ContentValues values) {
        return values;
    }

    @Override
    protected ContentValues stampModified(Uri uri, ContentValues values) {
        return values;
    }
}
