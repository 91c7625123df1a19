package com.pelvitec.messaging;

import com.pelvitec.im.InstantMessage;
import com.pelvitec.util.FeedEntry;

/**
 * An instant message the relay delivers to the device (packet 13).
 */
public class SendMessageRequest extends InstantMessage {

    public SendMessageRequest(FeedEntry entry) {
        super(entry);
    }
}
