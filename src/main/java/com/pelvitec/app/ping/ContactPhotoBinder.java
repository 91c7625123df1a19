/*
 * Binds contact rows for a SimpleCursorAdapter, filling only the photo column with a bitmap from
 * the activity's avatar cache.
 */
package com.pelvitec.app.ping;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

/**
 * 
 * Simple view binder for contact photo.
 *
 */
class ContactPhotoBinder implements SimpleCursorAdapter.ViewBinder {
    final private PingHomeScreen activity;
      
      ContactPhotoBinder(PingHomeScreen activity) {
        this.activity = activity;
      }

      @Override
      public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {
        switch (columnIndex) {
          // Index 1 is treated as the photo column: the view must be an ImageView, and the cache
          // is keyed by the row's contact_id.
          case 1:
            ((ImageView)view).setImageBitmap(activity.avatarCache.getPhoto(cursor.getInt(cursor.getColumnIndex("contact_id"))));
            return true;
          // Returning true means the adapter does no default binding for other columns.
          default:
            return true;
        }
      }
}
