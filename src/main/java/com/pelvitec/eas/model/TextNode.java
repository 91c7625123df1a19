package com.pelvitec.eas.model;

/**
 * A node that contains text.
 */
public class TextNode extends PropertyNode {

    /**
     * Sets messageId
     */
    @Override
    public void setMessageId(String value) {
        // Text is kept under the MESSAGE_ID key, which getText reads back.
        setProperty(MESSAGE_ID, value);
    }

    /**
     * Sets the server id that a sync response gives the item (the element after the client id).
     */
    public void setText(String value) {
        setServerId(value);
    }

    /**
     * Returns text for node
     */
    public String getText() {
        return getString(MESSAGE_ID);
    }
}
