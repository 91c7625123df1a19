/*
 * Read-only ContentProvider base class for files named by the URI's path. openFile refuses any
 * mode containing "w" and returns a read-only descriptor for an existing, readable file. query
 * describes that same file as a one-row MatrixCursor. getType maps the file extension to a MIME
 * type. Delete, insert and update always throw UnsupportedOperationException.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * This class provides read access to files in the filesystem
 */
public abstract class Z7FileSystemProvider extends ContentProvider {

   final String[] defaultProjection = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};


   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

      // Any mode containing "w", such as "w", "rw" or "wt", is rejected before the file is
      // touched.
      if (mode.indexOf("w") >= 0) {
         throw new SecurityException("Write access not allowed");
      }

      File f = new File(uri.getPath());
      if (f == null || !f.exists()) {
         throw new FileNotFoundException("File not found: " + uri);
      }

      if (!f.canRead()) {
         throw new SecurityException("No read access: " + uri);
      }

      // The descriptor is always opened read-only, whatever read mode was requested.
      return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

   /**
    * Returns the MIME type of the URI, derived from its file extension.
    */
   public String getType(Uri uri) {
      // For example, a URI ending in photo.jpg gives the extension "jpg" and the type image/jpeg.
      // An unknown extension gives null.
      String ext = android.webkit.MimeTypeMap.getFileExtensionFromUrl(uri.toString());
      return android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
   }

   public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

      // With no projection, the cursor has the display name and size columns.
      String[] columns = (projection == null) ? defaultProjection : projection;

      Object[] values = new Object[columns.length];

      File f = null;

      if (url.getScheme().equals("content")) {
         f = new File(url.getPath());
      }
      else {
         f = new File(url.getPath());
      }

      MatrixCursor cursor = null;

      // A missing or unreadable file gives a null cursor instead of an empty one.
      if (f.exists() && f.canRead()) {
         for (int i=0; i<columns.length; i++) {
            String col = columns[i];
            if (col.equals(OpenableColumns.DISPLAY_NAME)) {
               values[i] = f.getName();
            }
            else if (col.equals(OpenableColumns.SIZE)) {
               values[i] = f.exists() ? f.length() : -1;
            }
            else {
               // Requested columns other than name and size stay in the cursor but hold null.
               values[i] = null;
            }
         }

         cursor = new MatrixCursor(columns);
         cursor.addRow(values);
      }

      return cursor;
   }

   public boolean onCreate() {
      return true;
   }

   /**
    * This provider does not support the following methods
    */

   public int delete(Uri url, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException("not supported");
   }

    public Uri insert(Uri url, ContentValues values) {
      throw new UnsupportedOperationException("not supported");
   }

   public int update(Uri uri, ContentValues values, String selection,
         String[] selectionArgs) {
      throw new UnsupportedOperationException("not supported");
   }
}
