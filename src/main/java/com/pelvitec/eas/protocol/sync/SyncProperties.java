/*
 * Holds the options of a sync request (window size, day filter, truncation size, all-or-none flag,
 * change request flag and body content type) that SyncPropertiesSerializer writes into the
 * request. Most setters return this for chaining, and copy() carries every field into a new
 * object.
 */
package com.pelvitec.eas.protocol.sync;

/**
 * Sync request parameters and properties
 */
public class SyncProperties {

    // Defines the maximum size of body to be sent and received by server, this
    // is for 2.5
    public static final int MAX_TRUNCATION_SIZE = 100 * 1024; // 102400

    /**
     * Time units in milliseconds.
     */
    public static final int SECONDS = 1000;
    public static final int MINUTES = 60 * SECONDS; // 60000
    public static final int HOURS = 60 * MINUTES; // 3600000
    public static final int DAYS = 24 * HOURS; // 86400000
    public static final int WEEKS = 7 * DAYS; // 604800000

    // Default sync window size
    private static final int DEFAULT_WINDOW_SIZE = 64;
    
    // Sync property default values
    private static final int DEFAULT_DAYS_FILTER = 14;

    private int mFilteredDays;
    private int mSyncWindowSize;

    // If true, ask the server not to send truncated content (default is false)
    private boolean mAllOrNone;
    /**
     * Stored as given; SyncPropertiesSerializer replaces values below 0 or above
     * MAX_TRUNCATION_SIZE with MAX_TRUNCATION_SIZE.
     */
    private int mTruncationSize;
    /**
     * When true, the serializer writes the request for changes with the window size; when false
     * that tag is left out.
     */
    private boolean mGetChanges = true;

    private EmailBodyContentType mContentType = EmailBodyContentType.TEXT;

    public SyncProperties(int filteredDays, int truncationSizeKb, int maxWindowSize) {
        this.mFilteredDays = filteredDays;
        // No range check is made here; out-of-range window and truncation values are corrected
        // only when serialized.
        setTruncationSize(truncationSizeKb);
        setWindowSize(maxWindowSize);
    }

    public boolean isGetChanges() {
        return mGetChanges;
    }

    public void setGetChanges(boolean getChanges) {
        this.mGetChanges = getChanges;
    }

    public boolean isHtmlContent() {
        return mContentType.isHtml();
    }

    public SyncProperties() {
        // Passes MAX_TRUNCATION_SIZE, 102400, unchanged as the truncation size, with a 14-day
        // filter and a window of 64.
        this(DEFAULT_DAYS_FILTER, MAX_TRUNCATION_SIZE, DEFAULT_WINDOW_SIZE);
    }

    public SyncProperties(int filteredDays, int truncationSizeKb) {
        this(filteredDays, truncationSizeKb, DEFAULT_WINDOW_SIZE);
    }

    public SyncProperties setContentType(EmailBodyContentType type) {
        mContentType = type;
        return this;
    }

    public EmailBodyContentType getContentType() {
        return mContentType;
    }

    public SyncProperties setAllOrNone(boolean allOrNone) {
        this.mAllOrNone = allOrNone;
        return this;
    }

    public SyncProperties setTruncationSize(int truncationSizeKb) {
        this.mTruncationSize = truncationSizeKb;
        return this;
    }

    public SyncProperties setWindowSize(int size) {
        this.mSyncWindowSize = size;
        return this;
    }

    /*
     * Getters of properties
     */
    public boolean isAllOrNone() {
        return mAllOrNone;
    }

    public int getWindowSize() {
        return mSyncWindowSize;
    }

    /** Return days to check upcoming emails */
    public int getFilterDays() {
        return mFilteredDays;
    }

    public void setFilterDays(int filterDays) {
        this.mFilteredDays = filterDays;
    }

    public SyncProperties copy() {
        // The constructor takes the three sizes; the other three fields are set directly, so all
        // six match the source.
        SyncProperties res = new SyncProperties(mFilteredDays, mTruncationSize, mSyncWindowSize);
        res.mContentType = mContentType;
        res.mAllOrNone = mAllOrNone;
        res.mGetChanges = mGetChanges;
        return res;
    }

    public int getTruncationSize() {
        return mTruncationSize;
    }

    @Override
    public String toString() {
        return "SyncProperties [mAllOrNone=" + mAllOrNone + ", mFilteredDays=" + mFilteredDays
                + ", mContentType=" + mContentType + ", mSyncWindowSize=" + mSyncWindowSize
                + ", mTruncationSize=" + mTruncationSize + ", mGetChanges=" + mGetChanges + "]";
    }
}
