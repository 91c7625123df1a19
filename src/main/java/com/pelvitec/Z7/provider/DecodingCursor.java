/*
 * Wraps a SQLite cursor so chosen columns, stored encrypted, read back as plaintext. Every row of
 * each listed column present in the query is decrypted once per window and written back into the
 * window in place. A decoded flag records whether the current window is done; setWindow and moves
 * outside the window clear it, and reads of listed columns, getCount, getWindow and fillWindow
 * decode when it is clear. A lock serializes decoding with those calls.
 */
package com.pelvitec.Z7.provider;

import android.database.CharArrayBuffer;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.pelvitec.Z7.common.f.DesCipher;

import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A cursor that transparently decrypts the specified encoded columns. The decoding happens lazily, one window at a time.
 * 
 */
class DecodingCursor extends SQLiteCursor {

    private DesCipher decoder;
    private HashSet encodedColumns;
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Guards against decrypting a window twice, which would run the cipher over values that are
     * already plaintext; true only after the current window has been fully rewritten.
     */
    private boolean decoded = false;

    public DecodingCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query, DesCipher decoder, String[] colnames) {
        super(db, driver, editTable, query);
        this.decoder = decoder;
        encodedColumns = new HashSet();
        Collections.addAll(encodedColumns, colnames);
    }

    /*
     * @see android.database.sqlite.SQLiteCursor#copyStringToBuffer(int, android.database.CharArrayBuffer)
     */
    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        lock.lock();
        try {
            if (isEncodedColumn(columnIndex)) {
                decodeWindowIfNeeded();
            }
            super.copyStringToBuffer(columnIndex, buffer);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String getString(int columnIndex) {
        lock.lock();
        try {
            if (isEncodedColumn(columnIndex)) {
                decodeWindowIfNeeded();
            }
            return super.getString(columnIndex);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int getCount() {
        // In SQLiteCursor, counting fills the first window, so the decode that follows has rows to
        // work on.
        int count = super.getCount();
        lock.lock();
        try {
            decodeWindowIfNeeded();
        } finally {
            lock.unlock();
        }
        return count;
    }

    @Override
    public boolean onMove(int oldPos, int newPos) {
        boolean ret = super.onMove(oldPos, newPos);
        // Any move to a row outside the current window's range, or with no window, marks decoding
        // as pending; moves within the window keep the flag and skip work.
        if (mWindow == null || newPos < mWindow.getStartPosition() || newPos >= (mWindow.getStartPosition() + mWindow.getNumRows())) {
            decoded = false; // position is no longer in window
        }
        decodeWindowIfNeeded();
        return ret;
    }

    @Override
    public void fillWindow(int position, CursorWindow window) {
        lock.lock();
        try {
            decodeWindowIfNeeded();
            super.fillWindow(position, window);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public CursorWindow getWindow() {
        lock.lock();
        try {
            decodeWindowIfNeeded();
            return super.getWindow();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setWindow(CursorWindow window) {
        lock.lock();
        try {
            // A new window holds fresh raw values, so the flag is cleared before the superclass
            // installs it.
            decoded = false;
            super.setWindow(window);
        } finally {
            lock.unlock();
        }
    }

    private void decodeWindowIfNeeded() {
        if (needsDecoding()) {
            decodeWindow(mWindow);
        }
    }

    private boolean needsDecoding() {
        // An empty or absent window needs nothing and leaves the flag unset, so a later filled
        // window still gets decoded.
        return mWindow != null && mWindow.getNumRows() > 0 && !decoded;
    }

    /**
     * Decode the encrypted columns contents and store in the window
     */
    private void decodeWindow(CursorWindow window) {
        final int startPos = window.getStartPosition();
        final int endPos = startPos + window.getNumRows();
        // Columns are looked up by name for each window because the listed names may not all
        // appear in this query's projection.
        for (Object item : encodedColumns) {
            String columnName = (String) item;
            int column = getColumnIndex(columnName);
            if (column == -1) {
                continue; // column doesn't exist in this query
            }
            for (int i = startPos; i < endPos; i++) {
                decodeCell(window, columnName, column, i);
            }
        }
        decoded = true;
    }

    private void decodeCell(CursorWindow window, String columnName, int column, int row) {
        // Strings are taken as Base64 text to decrypt and blobs as raw bytes; integer and float
        // cells in a listed column are rejected with an exception.
        if (window.isNull(row, column)) {
            // nothing stored, nothing to decode (isString is also true for null)
        } else if (window.isString(row, column)) {
            String encoded = window.getString(row, column);
            String decoded = decodeText(encoded);
            window.putString(decoded, row, column);
        } else if (window.isBlob(row, column)) {
            byte[] encoded = window.getBlob(row, column);
            byte[] decoded = decodeBlob(encoded);
            window.putBlob(decoded, row, column);
        } else {
            throw new IllegalArgumentException("unexpected datatype for '" + columnName + "' (" + row + "," + column + ")");
        }
    }

    private boolean isEncodedColumn(int columnIndex) {
        String columnName = getColumnName(columnIndex);
        return encodedColumns.contains(columnName);
    }

    private String decodeText(String text) {
        return decoder.decryptFromBase64(text);
    }

    private byte[] decodeBlob(byte[] data) {
        return decoder.decrypt(data);
    }
}
