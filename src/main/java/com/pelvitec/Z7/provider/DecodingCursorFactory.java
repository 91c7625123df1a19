/*
 * Lets SQLiteDatabase queries produce cursors that decrypt the given columns, holding the column
 * names and key and giving each new cursor its own cipher built from that key.
 */
package com.pelvitec.Z7.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.pelvitec.Z7.common.f.DesCipher;

/**
 * Cursor factory to provide decrypting cursors for the specified columns.
 * 
 */
public class DecodingCursorFactory implements SQLiteDatabase.CursorFactory {
    
    private String[] columns;
    private byte[] key;
    
    DecodingCursorFactory(String[] columns, byte[] key) {
        this.columns = columns;
        this.key = key;
    }
    
    @Override
    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        // Each cursor gets a new DesCipher instance; the key and column arrays are passed by
        // reference, not copied.
        return new DecodingCursor(db, driver, editTable, query, new DesCipher(key), columns);
    }

}
