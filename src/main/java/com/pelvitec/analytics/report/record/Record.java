/*
 * Base for report records: each one stamps a wall-clock creation time and a nanoTime start when
 * constructed. Both stamps can be overwritten, and subclasses supply the one-byte type.
 */
package com.pelvitec.analytics.report.record;

import com.pelvitec.util.FeedEntry;
abstract public class Record extends FeedEntry
{
    private long createdAt = System.currentTimeMillis();

    private long startNanos = System.nanoTime();

    public final long getCreatedAt()
    {
        return createdAt;
    }

    public final void setCreatedAt( long createdAt )
    {
        this.createdAt = createdAt;
    }

    public final long getStartNanos()
    {
        return startNanos;
    }

    public final void setStartNanos( long startNanos )
    {
        this.startNanos = startNanos;
    }

    /**
     * RecordCodec writes this byte first, and TpReportProtocol uses it to find the record's codec.
     */
    abstract public byte getType();
}
