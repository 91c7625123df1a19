package com.pelvitec.Z7.service.feed;

import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Failure;

import java.util.List;

/**
 * The relay's answer to a feed search (signal 1002): a list of feed entries (link and title), or a
 * Failure.
 */
public class SearchResponse {

    static final int KEY_ERROR = 1;
    static final int KEY_RESULTS = 2;

    private final FeedEntry entry;

    public SearchResponse(FeedEntry entry) {
        this.entry = entry;
    }

    public Failure getError() {
        return entry.getFailure(KEY_ERROR);
    }

    /** Null when the response has no result list. */
    public List getResults() {
        return entry.getList(KEY_RESULTS);
    }
}
