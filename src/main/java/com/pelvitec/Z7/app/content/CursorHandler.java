/*
 * Reads typed values from a Cursor using enum constants, which a Projection maps to column
 * indexes. A negative index means the column is absent, and the caller's default is returned
 * instead. The remaining methods pass straight through to the wrapped cursor.
 */
package com.pelvitec.Z7.app.content;

import android.database.Cursor;

public class CursorHandler<T extends Enum<T>> {
  private final Cursor cursor;
  private final Projection<T> projection;

  public CursorHandler(Cursor cursor, Projection<T> projection) {
    this.cursor = cursor;
    this.projection = projection;
  }

  public String getString(T column, String defaultValue) {
    int index = projection.index(column);
    if (index < 0) return defaultValue;

    String res = cursor.getString(index);
    // Unlike getInt, a null string value also falls back to the default.
    return res != null ? res : defaultValue;
  }

  public int getInt(T column, int defaultValue) {
    int index = projection.index(column);
    if (index < 0) return defaultValue;

    return cursor.getInt(index);
  }

  public boolean requery() { return cursor.requery(); }

  @Override
  public String toString() {
    return cursor.toString();
  }

  public void moveToFirst() {
    cursor.moveToFirst();
  }
}
