package com.pelvitec.Z7.service.feed;

import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Failure;

/**
 * The relay's answer to a feed unsubscribe request (signal 1003): the local id of the feed
 * folder, and a Failure when it was refused.
 */
public class UnsubscribeResponse {

    static final int KEY_ERROR = 1;
    static final int KEY_LOCAL_ID = 3;

    private final FeedEntry entry;

    public UnsubscribeResponse(FeedEntry entry) {
        this.entry = entry;
    }

    /** Null when the response carries no local id. */
    public Integer getLocalId() {
        Object id = entry.get(KEY_LOCAL_ID);
        return id instanceof Integer ? (Integer) id : null;
    }

    public boolean hasError() {
        return getError() != null;
    }

    public Failure getError() {
        return entry.getFailure(KEY_ERROR);
    }
}
