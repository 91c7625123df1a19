package com.pelvitec.Z7.service.reporting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.report.BlockRegistry;
import com.pelvitec.report.Consumer;
import com.pelvitec.report.Recordable;
import com.pelvitec.sync.listeners.ListenerDispatcher;
import com.pelvitec.sync.listeners.Listener;
import com.pelvitec.sync.listeners.Watchable;
import com.pelvitec.analytics.report.record.Record;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Special stream handler which use {@link SQLiteDatabase} to persist {@link Record} object. <br>
 * The disk storage occupied by the database is limited to at most 10mb. <br>
 * When 75% of the limit is reached, listeners are notified through onStopped. <br>
 * When 95% of the limit is reached, the oldest entries (a third of the current count) are removed.
 * 
 */
public class SQLiteReportHandler implements Consumer, Recordable, Watchable {
    public static final String KEY_DATA = "ddata";
    public static final String KEY_DATE = "ddate";
    public static final String KEY_TYPE = "type";
    protected static final String FILE_NAME = "reporting.db";

    /**
     * isActive() becomes true once count reaches this value. The preference defaults to 10.
     */
    private final int limit; // records count at which listeners are notified

    private SQLiteDatabase database;
    private boolean expanded; // is database reached 75% of his capacity
    private int count; // current records count

    private ListenerDispatcher listeners = new ListenerDispatcher();

    private final long maxSize; // maximum size of database
    private boolean reading;
    private Cursor cursor; // cursor for reading records
    private File file; // database file

    // pending records before flush
    private List pending = new ArrayList();

    public SQLiteReportHandler(Context context) {
        this.limit = PreferencesProvider.forGlobal(context).getInt("reporting_keep_records_limit", 10);
        this.database = new ReportDatabaseHelper(this, context).getWritableDatabase();
        // Capped at 10 MB = 10,485,760 bytes. That gives a 75% threshold of 7,864,320 bytes and a
        // 95% trim point of 9,961,472 bytes.
        this.maxSize = Math.min(this.database.getMaximumSize(), 1024 * 1024 * 10);
        this.file = new File(database.getPath());
        // The count includes rows already in the file, so listeners can fire on the first accept
        // after a restart.
        refreshCount();
    }

    protected String createTableSql() {
        return "CREATE TABLE transactions (ddate INTEGER PRIMARY KEY, ddata BLOB, type INTEGER)";
    }

    @Override
    public void accept(Record rec) {
        // Runs before the new record is stored, so any trim happens before the insert.
        checkStorageSize(); // check if storage size not overflow

        pending.add(rec);
        
        // The size test is always true after the add. Records flush on every accept, except while
        // a read is open. Records queued during a read are written by the first accept after
        // reset().
        if (pending.size() >= 1 && !reading) {
            // write down pending records unless a read is in progress
            flushPending();
        }
        notifyIfReady(); // notify all listeners if records amount is enough to start sending
    }

    private void notifyIfReady() {
        if (isActive()) {
            listeners.onStarted(this);
        }
    }

    private void flushPending() {
        if (!pending.isEmpty()) {
            // The same ContentValues is reused, and each record overwrites the same keys.
            ContentValues values = new ContentValues();
            long now = System.currentTimeMillis();
            int added = 0;
            database.beginTransaction();
            try {
                for (Record rec : (List<Record>) pending) {
                    putValues(values, rec);
                    // insert returns -1 on failure, and failed rows are not counted. An exception
                    // skips setTransactionSuccessful, so endTransaction rolls back the whole
                    // batch. pending is cleared in either case.
                    if (!(database.insert("transactions", null, values) == -1)) { // success==rowid
                        added++;
                    }
                }
                database.setTransactionSuccessful();
                count += added;
            } catch (Exception e) {
                Z7Logger.severe("SQLiteReportHandler", "Entry serialization failed. \n" + e.getMessage());
            } finally {
                database.endTransaction();
            }
            Z7Logger.fine("SQLiteReportHandler", "added " + pending.size() + " records in " + (System.currentTimeMillis() - now) + "ms. count=" + count);
            pending.clear();
        }
    }

    protected void putValues(ContentValues values, Record rec) throws IOException {
        values.put(KEY_DATA, BlockRegistry.lookup(rec.getType()).serialize(rec));
        // ddate is the primary key, so two records with the same start nanos collide. The second
        // insert returns -1.
        values.put(KEY_DATE, rec.getStartNanos());
        values.put(KEY_TYPE, rec.getType());
    }


    @Override
    public int size() {
        return count;
    }

    /**
     * Sets reading and opens the cursor on first use. Returns the next row that deserializes to a
     * non-null record, skipping rows that fail, and returns null at the end. Column indexes 0, 1
     * and 2 rely on ddate, ddata and type being the first three columns.
     */
    @Override
    public Record current() {
        reading = true;
        Record record = null;
        if (cursor == null) {
            cursor = database.rawQuery(selectAllQuery(), null);
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    record = BlockRegistry.lookup((byte) cursor.getInt(2)).deserialize(cursor.getBlob(1));
                    if (record != null) {
                        record.setStartNanos(cursor.getLong(0));
                        break;
                    }
                } catch (Exception e) {
                    Z7Logger.severe("SQLiteReportHandler", "Exception while reading entry with type=" + cursor.getInt(2) + " \n" + e.getMessage());
                }
            }
        }
        return record;
    }

    protected String selectAllQuery() {
        // Orders by type and then by date, so the writer sees each type as one contiguous run with
        // ascending dates.
        return "select * from transactions ORDER BY type asc, ddate asc";
    }

    private int deleteRecords(Byte type, Long date) {
        return database.delete("transactions", deleteSelection(), new String[] {type.toString(), date.toString()});
    }
    
    protected String deleteSelection() {
        // Deletes one type's rows whose date is at or before the given date, inclusive.
        return "ddate in (select ddate from transactions where type=? and ddate<=?)";
    }

    private long getFileSize() {
        return file.length();
    }

    /** check storage size occupied by database; if it reaches 75% or more dispatch onStopped once. */
    private void checkStorageSize() {
        long size = getFileSize();
        // The expanded flag makes onStopped fire only once per crossing. refreshCount clears the
        // flag when the file is back under 75%.
        if (!expanded && size >= getStorageThreshold()) {
            Z7Logger.fine("SQLiteReportHandler", "Storage size exceed 75 percents, try to up the connection");
            this.listeners.onStopped(this);
            expanded = true;
        }
        if (size >= (maxSize * 95 / 100)) {
            // storage is close to max size, remove the oldest records
            int limit = (count * 25) / 75;
            database.execSQL(
                    "delete from transactions where ddate in " + "(" + "select ddate from " + "transactions " + "LIMIT " + limit + ")" + ";");
            database.execSQL("VACUUM");
            refreshCount();
            Z7Logger.fine("SQLiteReportHandler", "Storage size was close to 95 percents, entries count after remove = " + count);
        }
    }

    /** refresh records count and clear the expanded flag when the file is below the threshold. */
    void refreshCount() {
        Cursor c = database.rawQuery(countQuery(), null);
        if (c != null) {
            c.moveToFirst();
            count = c.getInt(0);
            c.close();
        }
        if (getFileSize() < getStorageThreshold()) {
            expanded = false;
        }
    }

    protected String countQuery() {
        return "select count(*) as COUNT from transactions";
    }

    @Override
    public void addListener(Listener listener) {
        this.listeners.addListener(listener);
    }

    @Override
    public boolean isActive() {
        // Depends only on the row count, not on file size.
        return this.count >= this.limit;
    }

    @Override
    public void reset() {
        reading = false;
        if (cursor != null) {
            cursor.close();
            cursor = null; // force new cursor to handle new records
        }
    }

    /**
     * Acts as acknowledgement. obj maps a Byte type to the Long date of its last accepted record.
     * Returns the number of rows deleted, or 0 for anything that is not a Map. Afterwards the read
     * cursor is dropped and the count is re-read.
     */
    @Override
    public synchronized int indexOf(Object obj) {
        // delete records up to the given date for each type
        int deleted = 0;
        if (obj instanceof Map) {
            Map completePerType = (Map) obj;
            for (Byte type: (Set<Byte>) completePerType.keySet()) {
                Long date = (Long) completePerType.get(type);
                deleted += deleteRecords(type, date);
            }
            // drop the read cursor
            reset(); 
            refreshCount();
            Z7Logger.fine("SQLiteReportHandler", "Records removed: " + deleted);
            Z7Logger.fine("SQLiteReportHandler", "Records count: " + count);
        }
        return deleted;
    }

    private long getStorageThreshold() {
        // 75% of maxSize, computed in long.
        return maxSize * 75L / 100L;
    }
}
