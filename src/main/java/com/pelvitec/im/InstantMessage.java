package com.pelvitec.im;

import com.pelvitec.protocol.Z7ProtocolBase;
import com.pelvitec.util.FeedEntry;

import java.util.Date;

/**
 * One instant message: sender, recipient, body and date.
 */
public class InstantMessage extends FeedEntry {

    public InstantMessage() {
        super();
    }

    public InstantMessage(FeedEntry entry) {
        super(entry);
    }

    public String getSender() {
        return getString(Z7ProtocolBase.KEY_SENDER);
    }

    public void setSender(String sender) {
        put(Z7ProtocolBase.KEY_SENDER, sender);
    }

    public String getRecipient() {
        return getString(Z7ProtocolBase.KEY_RECIPIENT);
    }

    public void setRecipient(String recipient) {
        put(Z7ProtocolBase.KEY_RECIPIENT, recipient);
    }

    public String getBody() {
        return getString(Z7ProtocolBase.KEY_BODY, "");
    }

    public void setBody(String body) {
        put(Z7ProtocolBase.KEY_BODY, body);
    }

    public boolean hasDate() {
        return containsKey(Z7ProtocolBase.KEY_DATE);
    }

    public Date getDate() {
        return getDate(Z7ProtocolBase.KEY_DATE);
    }

    public void setDate(Date date) {
        put(Z7ProtocolBase.KEY_DATE, date);
    }
}
