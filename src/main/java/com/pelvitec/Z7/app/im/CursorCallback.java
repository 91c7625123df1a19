/*
 * Receives a finished query's cursor; the receiver takes ownership and must close or keep it.
 */
package com.pelvitec.Z7.app.im;

import android.database.Cursor;

public interface CursorCallback {

    public void onCursor(Cursor cursor);
}
