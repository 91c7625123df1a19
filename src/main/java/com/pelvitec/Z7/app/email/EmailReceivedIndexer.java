/*
 * Splits a newest-first email cursor into three day bands (today, yesterday and earlier) for a
 * SectionIndexer. It registers itself as an observer on the cursor, and any change marks it dirty.
 * The next position or section query then rescans the rows to record where each band starts. Band
 * boundaries are midnights computed with the owning adapter's shared Calendar.
 */
package com.pelvitec.Z7.app.email;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.widget.SectionIndexer;

import com.valrevio.Z7.R;

import java.util.Calendar;

public class EmailReceivedIndexer extends DataSetObserver implements SectionIndexer {

    /**
     * Starts dirty so that the first query scans the cursor.
     */
    private boolean dirty = true;
    private EmailReceivedRange[] groups;
    private Cursor cursor;
    final EmailListAdapter owner;

    public EmailReceivedIndexer(EmailListAdapter aOwner, Cursor cursor) {
        super();
        this.owner = aOwner;
        this.cursor = cursor;
        if (cursor != null) {
                cursor.registerDataSetObserver(this);
        }
    }

    private void buildGroups() {
        // The boundaries are today's local midnight and the midnight before it. They are
        // recomputed on every refresh, so after midnight the next change moves rows into the new
        // bands.
        long currentTimeInMillis = System.currentTimeMillis();
        owner.calendar.setTimeInMillis(currentTimeInMillis);
        owner.calendar.set(Calendar.HOUR_OF_DAY, 0);
        owner.calendar.set(Calendar.MINUTE, 0);
        owner.calendar.set(Calendar.SECOND, 0);
        owner.calendar.set(Calendar.MILLISECOND, 0);
        long todayTimeInMillis = owner.calendar.getTimeInMillis();

        owner.calendar.add(Calendar.DAY_OF_MONTH, -1);
        long yesterdayTimeInMillis = owner.calendar.getTimeInMillis();

        // Index 0 is today, so the section order matches newest-first rows.
        groups = new EmailReceivedRange[3];
        Resources resources = owner.context.getResources();
        groups[2] = new EmailReceivedRange(this, resources.getString(R.string.email_group_previous), -1L, yesterdayTimeInMillis);
        groups[1] = new EmailReceivedRange(this, resources.getString(R.string.email_group_yesterday), yesterdayTimeInMillis, todayTimeInMillis);
        groups[0] = new EmailReceivedRange(this, resources.getString(R.string.email_group_today), todayTimeInMillis, -1L);
    }

    public void refreshGroups() {
        // Makes a single pass: each row is tested only against bands after the last one matched,
        // and the first match stores its position. Example: rows in today, today, yesterday and
        // earlier give positions 0, 2 and 3, and the scan stops at row 3 once all three bands are
        // set.
        int startGroupIndex = 0;
        buildGroups();
        int columnIndex = cursor.getColumnIndexOrThrow("delivery_time");
        if (! cursor.isClosed() && cursor.moveToFirst()) {
            do {
                long receivedTime = cursor.getLong(columnIndex);
                for (int i = startGroupIndex; i < groups.length; i++) {
                    if (groups[i].isInWindow(receivedTime)) {
                        groups[i].position = cursor.getPosition();
                        startGroupIndex = i+1;
                        break;
                    }
                }
            } while (startGroupIndex < groups.length && cursor.moveToNext());
        }
        dirty = false;
    }

    @Override
    public int getPositionForSection(int wantedSectionIndex) {
        if (dirty) {
            refreshGroups();
        }

        // Out-of-range sections are clamped. The search then walks back to the nearest band that
        // has rows and returns 0 if none has. Example: asking for yesterday when no mail is from
        // yesterday returns today's start.
        if (wantedSectionIndex < 0) {
            wantedSectionIndex = 0;
        } else if (wantedSectionIndex >= groups.length) {
            wantedSectionIndex = groups.length - 1;
        }
        for (int i = wantedSectionIndex; i >= 0; --i) {
            if (groups[i].hasPosition()) {
                return groups[i].position;
            }
        }

        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        if (dirty) {
            refreshGroups();
        }

        // Scans from the last band down, so the result is the highest band whose isReached accepts
        // the position, or 0 if none does.
        for (int i = groups.length - 1; i >= 0; --i) {
            if (groups[i].isReached(position)) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public Object[] getSections() {
        // Built without scanning, so the titles are available before the first position query.
        if (groups == null) {
            buildGroups();
        }
        return groups;
    }

    @Override
    public void onChanged() {
        // Both observer callbacks only mark the indexer dirty; the rescan waits until the next
        // lookup.
        dirty = true;
    }

    @Override
    public void onInvalidated() {
        dirty = true;
    }
}
