/*
 * Holds the settings SyncOptionsWriter reads for a Sync request: filter days, truncation size,
 * window size, body type, the all-or-none flag and whether changes are requested. The setters for
 * size, window and type return the object for chaining. copy builds a new object with the same
 * values.
 */
package com.pelvitec.calendar.sync;

public class SyncProperties {
    private boolean allOrNone;
    private int filteredDays;
    /**
     * usesMimeType is true exactly when this type's isHtml is.
     */
    private BodyType contentType = BodyType.TEXT;
    private int syncWindowSize;
    private int truncationSize;
    private boolean getChanges = true;

    public SyncProperties(int days, int size, int window) {
        filteredDays = days;
        setTruncationSize(size);
        setSyncWindowSize(window);
    }

    public boolean getChanges() {
        return getChanges;
    }

    public void setGetChanges(boolean getChanges) {
        this.getChanges = getChanges;
    }

    public boolean usesMimeType() {
        return contentType.isHtml();
    }

    public SyncProperties() {
        // Defaults are 14 days, 102400 bytes and window 64. Changes are requested and the body
        // type is TEXT until changed.
        this(14, 100 * 1024, 64);
    }

    public SyncProperties(int days, int size) {
        this(days, size, 64);
    }

    public SyncProperties setContentType(BodyType type) {
        contentType = type;
        return this;
    }

    public BodyType getContentType() {
        return contentType;
    }

    public SyncProperties setTruncationSize(int size) {
        truncationSize = size;
        return this;
    }

    public SyncProperties setSyncWindowSize(int size) {
        syncWindowSize = size;
        return this;
    }

    public boolean isAllOrNone() {
        return allOrNone;
    }

    public int getSyncWindowSize() {
        return syncWindowSize;
    }

    public int getFilteredDays() {
        return filteredDays;
    }

    public void setFilteredDays(int days) {
        filteredDays = days;
    }

    /**
     * Create a copy of this object, preserving all current values.
     */
    public SyncProperties copy() {
        // The constructor carries the three numeric values, and the rest are copied field by
        // field, so any new field needs its own line here.
        SyncProperties result = new SyncProperties(filteredDays, truncationSize, syncWindowSize);
        result.contentType = contentType;
        result.allOrNone = allOrNone;
        result.getChanges = getChanges;
        return result;
    }

    public int getTruncationSize() {
        return truncationSize;
    }

    @Override
    public String toString() {
        return "SyncProperties [mAllOrNone=" + allOrNone + ", mFilteredDays=" + filteredDays + ", mContentType="
                + contentType + ", mSyncWindowSize=" + syncWindowSize + ", mTruncationSize=" + truncationSize
                + ", mGetChanges=" + getChanges + "]";
    }
}
