/*
 * Typed accessors for an email's fields, stored in the inherited TextItem under ContactFields
 * keys. Each getter reads one key with getString, getDate, getList, getInt or getBoolean, and its
 * setter writes the same key back. Only two getters set explicit defaults for an absent value: -1
 * for flags and true for read.
 */
package com.pelvitec.Z7.service.account;

import com.pelvitec.constants.ContactFields;
import com.pelvitec.sync.TextItem;
import com.pelvitec.util.FeedEntry;

import java.util.Date;
import java.util.List;

public class EmailProperties extends TextItem {

    public EmailProperties() {
    }

    /**
     * Wraps existing feed data through TextItem's constructor, so the getters below read whatever
     * keys that entry already holds.
     */
    public EmailProperties(FeedEntry data) {
        super(data);
    }

    /** Email subject */
    public String getSubject() {
        return getString(ContactFields.SUBJECT);
    }

    public void setSubject(String subject) {
        setValue(ContactFields.SUBJECT, subject);
    }

    /** Email sender */
    public String getFrom() {
        return getString(ContactFields.FROM);
    }

    public void setFrom(String from) {
        setValue(ContactFields.FROM, from);
    }

    /** Email recipients */
    public String getTo() {
        return getString(ContactFields.TO);
    }

    public void setTo(String to) {
        setValue(ContactFields.TO, to);
    }

    /** A feed channel's own feed address */
    public String getFeedLink() {
        return getString(ContactFields.FEED_LINK);
    }

    public void setFeedLink(String feedLink) {
        put(ContactFields.FEED_LINK, feedLink);
    }

    /** Date sent */
    public Date getDate() {
        return getDate(ContactFields.DATE);
    }

    public void setDate(Date date) {
        setValue(ContactFields.DATE, date);
    }

    /** attachments */
    public List getAttachments2() {
        // Returns the ATTACHMENTS value as a raw List; setAttachments is the writer for the same
        // key.
        return getList(ContactFields.ATTACHMENTS);
    }

    public void setAttachments(List attachments) {
        setValue(ContactFields.ATTACHMENTS, attachments);
    }

    /** Email cc recipients */
    public String getCc() {
        return getString(ContactFields.CC);
    }

    public void setCc(String cc) {
        setValue(ContactFields.CC, cc);
    }

    /** received */
    public Date getReceivedDate() {
        // Reads RECEIVED through the inherited getDate(key); this class's no-argument getDate
        // reads DATE instead.
        return super.getDate(ContactFields.RECEIVED);
    }

    public void setReceivedDate(Date received) {
        setValue(ContactFields.RECEIVED, received);
    }

    public String getBody() {
        return getString(ContactFields.BODY);
    }

    public void setBody(String body) {
        setValue(ContactFields.BODY, body);
    }

    public String getBodyType() {
        return getString(ContactFields.BODY_TYPE);
    }

    public void setBodyType(String bodyType) {
        setValue(ContactFields.BODY_TYPE, (Object) bodyType);
    }

    public int getFlags() {
        // Returns -1 when no FLAGS value is stored, which keeps an absent value apart from a
        // stored 0.
        return getInt(ContactFields.FLAGS, -1);
    }

    public void setFlags(int flags) {
        // The int is boxed with Integer.valueOf before it is stored, and getFlags reads it back
        // with getInt.
        setValue(ContactFields.FLAGS, Integer.valueOf(flags));
    }

    public Date getLastModified() {
        return super.getDate(ContactFields.LAST_MODIFIED);
    }

    public void setLastModified(Date modified) {
        setValue(ContactFields.LAST_MODIFIED, modified);
    }

    public boolean isRead() {
        // A missing READ value counts as read, so an item that has no flag set is reported as
        // read.
        return getBoolean(ContactFields.READ, true);
    }

    public void setRead(boolean isRead) {
        setValue(ContactFields.READ, Boolean.valueOf(isRead));
    }
}
