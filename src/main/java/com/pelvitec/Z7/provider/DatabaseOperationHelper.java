/*
 * Static helpers for the provider's SQLite work. They run a builder query and bind change
 * notification to the URI, and prefix a bare column in a selection with its table name. They can
 * also log queries and stamp created and modified times into ContentValues that lack them. There
 * is no instance state, and the logging switch is a compile-time constant.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;

public class DatabaseOperationHelper {

    /**
     * While this stays false, logQuery and logQueryAndArgs do nothing.
     */
    public final static boolean isShowQueries = false;
    

    private final static String TAG = "DBOpHelper";
    
    
    /**
     * A null selection returns null. The lookarounds match the column only when no dot or
     * identifier character touches it on either side. So with column account_id and table folders,
     * "account_id=? AND folders.account_id=?" becomes "folders.account_id=? AND
     * folders.account_id=?". The already-qualified occurrence and names such as parent_account_id
     * are left alone.
     */
    static String qualifyColumnsInSelectionIfUnqualified(String selection, String columnToClaim, String tableClaiming){
        String result = selection;

        if( selection==null ){
            result = null;
        } else {
            String replaceString = columnToClaim;
            String regex = "(?<!\\.|[a-zA-Z0-9_])" + replaceString + "(?!\\.|[a-zA-Z0-9_])";
            
            String s = tableClaiming+"\\.";
            String t = tableClaiming+"\\."+replaceString;
            // In the replacement, "\\." is an escaped dot, so the text inserted is the literal
            // "folders.account_id".
            if( Build.VERSION.SDK_INT>=8 ){ result = selection.replaceAll(regex, t); }
            else{ result = selection.replaceAll(regex, s); }
        }
        return result;
    }

    
    
    public static Cursor doQuery(Context context, SQLiteQueryBuilder qb, SQLiteDatabase db,
            Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        Cursor c = null;

        
        // The SQL is built only for logging. The query itself goes through qb.query below.
        logQueryAndArgs(qb.buildQuery(projection, selection, selectionArgs, null, null, sortOrder, null),  selectionArgs);
        try{
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            // Binding the URI lets observers notified on that URI learn that this cursor's data
            // changed.
            if( c!=null ){ c.setNotificationUri(context.getContentResolver(), uri); }
        }catch(Exception e){
            // On any failure the error is logged and null is returned, so callers must handle a
            // null cursor.
            Log.e(TAG, "query:" + selection + " [" + Arrays.toString(selectionArgs) + "] " + Arrays.toString(projection), e);
            if( c!=null ){
                c.close();
                c = null;
            }
        }
        
        return c;
    }


    public static void logQuery(String query) {
        if( isShowQueries==true ){ Log.i("q", query); }
    }
    
    public static void logQueryAndArgs(String query, String[] args) {
        if( isShowQueries==true ){
            String tempQuery = query;
            if( args!=null ){
                for( String string : args ){
                    // Each "?" is replaced in turn by the next argument, for display only.
                    tempQuery = tempQuery.replaceFirst("\\?", string);
                }
            }
            Log.i("q", tempQuery);
        }
    }
    

    public static void addCreatedTimestampTo(ContentValues values, long time){
        // An existing "created" value is kept, so a caller-supplied time wins over the one passed
        // here.
        if( values.containsKey("created")==false ){ values.put("created", time); }
    }

    public static void addModifiedTimestampTo(ContentValues values, long time){
        if( values.containsKey("modified")==false ){ values.put("modified", time); }
    }

    public static void addCreatedAndModifiedTimestampsTo(ContentValues values, long time){
        // Both columns receive the same time, unless either is already present.
        addCreatedTimestampTo(values, time);
        addModifiedTimestampTo(values, time);
    }




}
