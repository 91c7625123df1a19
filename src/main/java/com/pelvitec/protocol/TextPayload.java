package com.pelvitec.protocol;

import com.pelvitec.util.FeedEntry;

/**
 * The text that goes with a roster request (an invitation text), and whether it still waits to
 * be shown.
 */
public class TextPayload extends FeedEntry {

    public TextPayload() {
        super();
    }

    public TextPayload(FeedEntry entry) {
        super(entry);
    }

    public String getText() {
        return getString(Z7ProtocolBase.KEY_TEXT);
    }

    public void setText(String text) {
        put(Z7ProtocolBase.KEY_TEXT, text);
    }

    public boolean hasText() {
        return getText() != null;
    }

    public boolean isPending() {
        return getBoolean(Z7ProtocolBase.KEY_PENDING, false);
    }
}
