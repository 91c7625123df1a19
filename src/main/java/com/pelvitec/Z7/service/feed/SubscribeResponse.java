package com.pelvitec.Z7.service.feed;

import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Failure;

/**
 * The relay's answer to a feed subscribe request (signal 1001): the subscribed URL, and a Failure
 * when the subscription was refused.
 */
public class SubscribeResponse {

    static final int KEY_ERROR = 1;
    static final int KEY_URL = 2;

    private final FeedEntry entry;

    public SubscribeResponse(FeedEntry entry) {
        this.entry = entry;
    }

    public String getUrl() {
        return entry.getString(KEY_URL);
    }

    public boolean hasError() {
        return getError() != null;
    }

    public Failure getError() {
        return entry.getFailure(KEY_ERROR);
    }
}
