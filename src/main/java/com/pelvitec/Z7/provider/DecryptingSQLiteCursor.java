/*
 * Decrypts, in place inside the current CursorWindow, the cells of a fixed set of column names,
 * once per window. A flag records whether the current window has been decrypted. It is cleared
 * when a window is set or when a move leaves the window's row range. Accessors, getCount, onMove
 * and fillWindow decrypt a pending window before returning. A lock serialises decryption with
 * window replacement and the locked reads.
 */
package com.pelvitec.Z7.provider;

import android.database.CharArrayBuffer;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.pelvitec.Z7.common.util.EncryptionHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A SQLiteCursor that will automatically decrypt encrypted values.
 */
class DecryptingSQLiteCursor extends SQLiteCursor {
    
    /**
     * Guards the decrypted flag and the window contents, so decryption and window replacement do
     * not interleave between threads.
     */
    private ReentrantLock mWindowLock = new ReentrantLock();
    
    private EncryptionHelper mEncryptionHelper;
    /**
     * Names are matched against getColumnName. Duplicate names in the constructor array collapse
     * into one entry.
     */
    private HashSet<String> mEncryptedColumns;
    /**
     * Must be cleared whenever the window's contents change, or the plaintext would be passed
     * through decryption a second time.
     */
    private boolean mIsWindowDecrypted = false;
    
    public DecryptingSQLiteCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
            SQLiteQuery query, EncryptionHelper encryptionHelper, String[] encryptedColumnNames) {
        super(db, driver, editTable, query);
        mEncryptionHelper = encryptionHelper;
        mEncryptedColumns = new HashSet<String>();
        Collections.addAll(mEncryptedColumns, encryptedColumnNames);
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        mWindowLock.lock();
        try {
            // Plain columns are read as stored without forcing window decryption.
            if( columnIsEncrypted(columnIndex) ) decryptWindowIfNecessary();
            super.copyStringToBuffer(columnIndex, buffer);
        }finally {
            mWindowLock.unlock();
        }
    }

    @Override
    public String getString(int columnIndex) {
        mWindowLock.lock();
        try{
            if( columnIsEncrypted(columnIndex) ) decryptWindowIfNecessary();
            return super.getString(columnIndex);
        }finally{
            mWindowLock.unlock();
        }
    }

    @Override
    public int getCount() {
        int result = super.getCount();
        
        // counting may fill the window, so decrypt it afterwards
        mWindowLock.lock();
        try {
            decryptWindowIfNecessary();
        } finally {
            mWindowLock.unlock();
        }
        return result;
    }

    /**
     * Additional handling of onMove so mIsWindowDecrypted flag can
     * be correctly unset/reset 
     */
    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        boolean result = super.onMove(oldPosition, newPosition);
        
        // moving outside the current window means a new window must be decrypted
        if( mWindow==null || newPosition < mWindow.getStartPosition() 
                || newPosition >= mWindow.getStartPosition()+mWindow.getNumRows() ){
            mIsWindowDecrypted = false;
        }
        
        // After the move, the window's cells are decrypted before any read.
        decryptWindowIfNecessary();
        
        return result;
    }
    
    @Override
    public void fillWindow(int position, CursorWindow window) {
        mWindowLock.lock();
        try {
            decryptWindowIfNecessary();
            super.fillWindow(position, window);
        } finally {
            mWindowLock.unlock();
        }
    };
    
    @Override
    public CursorWindow getWindow() {
        mWindowLock.lock();
        try {
            decryptWindowIfNecessary();
            return super.getWindow();
        } finally {
            mWindowLock.unlock();
        }
    }
    
    @Override
    public void setWindow(CursorWindow window) {
        mWindowLock.lock();
        try{
            // A new window holds undecrypted data, so the flag is reset before the window is
            // swapped in.
            mIsWindowDecrypted = false;
            super.setWindow(window);
        }finally{
            mWindowLock.unlock();
        }
    }
    
    private void decryptWindowIfNecessary() {
        if (windowNeedsDecrypting()) {
            decryptWindowData(mWindow);
        }
    }

    private boolean windowNeedsDecrypting() {
        // An absent or empty window leaves the flag false, so the window is checked again once
        // rows are filled.
        return (mWindow != null) && (mWindow.getNumRows() > 0) && (!mIsWindowDecrypted);
    }
    
    private void decryptWindowData(CursorWindow w) {
        // Window rows use absolute cursor positions: a start of 100 with 50 rows covers positions
        // 100 to 149.
        final int startPos = w.getStartPosition();
        final int numRows = w.getNumRows();

        for (final String columnNameToDecrypt : mEncryptedColumns) {
            final int columnIndexToDecrypt = getColumnIndex(columnNameToDecrypt);
            // An encrypted column not present in this query's result has index -1 and is skipped.
            if (columnIndexToDecrypt == -1) continue;
            for (int row = startPos; row < startPos + numRows; row++)
            {
                decryptCellInWindow(w, columnNameToDecrypt, columnIndexToDecrypt, row);
            }
        }
        // Set only after every cell succeeds, so an exception leaves the window marked as still to
        // decrypt.
        mIsWindowDecrypted = true;
    }

    private void decryptCellInWindow(CursorWindow w, String columnNameToDecrypt,
                int columnIndexToDecrypt, int row) {
        
        // String cells are decrypted as Base64 text and blob cells as raw bytes. A cell of any
        // other type, such as a number, throws IllegalArgumentException naming the column and
        // position.
        if( w.isString(row, columnIndexToDecrypt) ){
            w.putString(decryptString(w.getString(row,columnIndexToDecrypt)), row, columnIndexToDecrypt);
        }else if( w.isBlob(row, columnIndexToDecrypt) ){
            w.putBlob(decryptBlob(w.getBlob(row, columnIndexToDecrypt)), row, columnIndexToDecrypt);
        }else{
            throw new IllegalArgumentException("unexpected datatype for '"
                    + columnNameToDecrypt + "' (" + row + "," + columnIndexToDecrypt + ")");
        }
    }
    
    private boolean columnIsEncrypted(int columnIndex){
        String columnName = getColumnName(columnIndex);
        return mEncryptedColumns.contains(columnName);
    }

    private String decryptString(String encrypted){
        return mEncryptionHelper.decryptBase64Encoded(encrypted);
    }
    
    private byte[] decryptBlob(byte[] encrypted){
        return mEncryptionHelper.decryptToByte(encrypted);
    }

}
