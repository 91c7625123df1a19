package com.pelvitec.Z7.service.resource;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvitec.Z7.common.resources.ResourceId;
import com.pelvitec.Z7.util.SelectionBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The {@code ResourceStore} class stores resource metadata and contents through the content resolver.
 */
public class ResourceStore {

    /** Resource columns read from the resource provider. */
    private static final String[] PROJECTION = {
            "resource_uid",
            "resource_base_id",
            "content_type",
            "provisioning_id",
            "locale",
            "timestamp" };

    private ContentResolver resolver;

    public ResourceStore(Context context) {
        this.resolver = context.getContentResolver();
    }

    /**
     * Store the resource represented by the id and contents. Overwrites existing data.
     * @param resourceId resource id
     * @param inputStream file contents
     */
    public void store(ResourceId resourceId, InputStream inputStream) throws IOException {
        // Metadata is upserted before the contents are written, so an IOException during the copy
        // leaves the updated row in place.
        Uri resourceUri = resourceId.getUri();

        upsert(resourceUri, resourceId.toContentValues());
        // The input stream is read to its end but not closed here; the caller keeps ownership of
        // it.
        writeStream(resourceUri, inputStream);
    }

    /**
     * Finds the first {@link ResourceId} that matches the filter.
     * @param resourceId resource id filter
     * @return resource id
     * @throws com.pelvitec.Z7.service.resources.ResourceNotFoundException when no resources are found
     */
    public ResourceId find(ResourceId resourceId) throws ResourceNotFoundException {
        Cursor cursor = null;

        try {
            cursor = query(resourceId);

            // Only the first row is used, and rows are sorted by ascending _id, so this is the
            // lowest matching row id.
            if (cursor.moveToFirst()) {
                return new ResourceId(cursor);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when the cursor has no rows; the finally block has already closed it.
        throw new ResourceNotFoundException("Resource not found with " + resourceId);
    }

    /**
     * Query the resource provider. Build a selection clause based on the
     * ResourceId parameters.
     * @param resourceId
     * @return a cursor
     */
    private Cursor query(ResourceId resourceId) {
        // Null or empty fields add no clause, so they act as wildcards in the filter.
        SelectionBuilder builder = new SelectionBuilder();

        if (!TextUtils.isEmpty(resourceId.getUid())) builder
                .addSelectionWithArg("resource_uid=?", resourceId.getUid());
        if (!TextUtils.isEmpty(resourceId.getBaseId())) builder
                .addSelectionWithArg("resource_base_id=?", resourceId.getBaseId());
        if (!TextUtils.isEmpty(resourceId.getProvisioningId())) builder
                .addSelectionWithArg("provisioning_id=?", resourceId.getProvisioningId());
        if (!TextUtils.isEmpty(resourceId.getContentType())) builder
                .addSelectionWithArg("content_type=?", resourceId.getContentType());

        return resolver.query(
                resourceId.getUri(),
                PROJECTION,
                builder.buildSelection(),
                builder.buildSelectionArgs(),
                "_id ASC"); // ascending order by row id
    }

    /** The {@code upsert} method tries to update the Resource in the db but inserts a new one if no row was updated. */
    private void upsert(Uri uri, ContentValues values) {
        // No selection is passed, so the update covers whatever the URI addresses; insert runs
        // only when no row changed.
        if (resolver.update(uri, values, null, null) == 0) {
            resolver.insert(uri, values);
        }
    }

    /**
     * Write the inputStream to the OutputStream from the uri.
     */
    private void writeStream(Uri uri, InputStream inputStream) throws IOException {
        OutputStream outputStream = null;

        try {
            // Mode "rwt" truncates, so shorter new contents leave no tail of the old data; the
            // stream is closed even if the copy throws.
            outputStream = resolver.openOutputStream(uri, "rwt");
            copyStream(inputStream, outputStream);

        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Copy the bytes from an input stream to an output stream.
     */
    private void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        // 10240-byte buffer; read may fill less, so only length bytes are written each pass.
        byte [] buffer = new byte [10240];
        int length;

        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
    }

}
