package com.pelvitec.Z7.service.reporting;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ReportDatabaseHelper extends SQLiteOpenHelper {
    final SQLiteReportHandler owner;

    ReportDatabaseHelper(SQLiteReportHandler reportHandler, Context context) {
        // Version 2. Any upgrade drops the table together with its stored records and recreates
        // it.
        super(context, SQLiteReportHandler.FILE_NAME, null, 2);
        owner = reportHandler;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema comes from the owner. Both handler kinds use FILE_NAME, so the table gets the
        // schema of whichever handler creates the file first.
        db.execSQL(owner.createTableSql());
        db.execSQL("create index idIndx on transactions (ddate)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        db.execSQL("DROP TABLE IF EXISTS transactions");
        db.execSQL("DROP INDEX IF EXISTS idIndx");
        onCreate(db);
    }
}
