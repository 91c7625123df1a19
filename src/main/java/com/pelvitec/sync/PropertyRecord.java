package com.pelvitec.sync;

import com.pelvitec.util.FeedEntry;

/**
 * A stored record of plain properties (int keys and values), written and read by the store's
 * data serializer.
 */
public class PropertyRecord extends FeedEntry {

    public PropertyRecord(FeedEntry properties) {
        super(properties);
    }
}
