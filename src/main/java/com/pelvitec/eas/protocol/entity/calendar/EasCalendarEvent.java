/*
 * Calendar event that keeps its scalar fields (user time zone, organizer, reminder, UID, duration)
 * as keyed properties through the inherited addItem and typed getters. It holds attendees,
 * categories and exceptions in its own collections, which are created lazily. Each collection
 * field stays null until its first add call, so the matching getter returns null rather than an
 * empty collection; hasAttendees and hasExceptions are the null-safe checks. Exceptions come only
 * from createException, which links each one back to this event.
 */
package com.pelvitec.eas.protocol.entity.calendar;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class EasCalendarEvent extends BaseCalendarEvent {
    /**
     * @uml.property  name="attendees"
     * @uml.associationEnd  multiplicity="(0 -1)"
     */
    private List<EasAttendee> attendees = null;

     /**
     * @uml.property  name="mCategories"
     * @uml.associationEnd  multiplicity="(0 -1)"
     */
     private Set<EasCategory> mCategories = null;

    /**
     * @uml.property  name="exceptions"
     * @uml.associationEnd  multiplicity="(0 -1)"
     */
    private List<EasCalendarException> exceptions = null;

    public EasCalendarEvent(String serverId) {
        super(serverId);
    }

    public EasCalendarEvent() {
        this(null);
    }

    public void setUserTimeZone(TimeZone timeZone) {
        addItem(PROPERTY_TIMEZONE, timeZone);
    }

    public TimeZone getUserTimeZone() {
        return getTimeZone(PROPERTY_TIMEZONE);
    }

    public void setOrganizerEmail(String value) {
        addItem(PROPERTY_ORGANIZER_EMAIL, value);
    }

    public void setOrganizerName(String value) {
        addItem(PROPERTY_ORGANIZER_NAME, value);
    }

    @Override
    public void setReminder(Integer mins) {
        addItem(PROPERTY_REMINDER, mins);

    }

    @Override
    public Integer getReminder() {
        return getInt(PROPERTY_REMINDER);
    }

    public void setUid(String value) {
        addItem(PROPERTY_CALENDAR_UID, value);
    }

    public String getUid() {
        return getString(PROPERTY_CALENDAR_UID);
    }

    /**
     * Creates the list on first use, then appends in call order; duplicates and null entries are
     * kept as given.
     */
    public void addAttendee(EasAttendee attendeeParser) {
        if (null == attendees) {
            attendees = new LinkedList<EasAttendee>();
        }
        attendees.add(attendeeParser);
    }

    /**
     * Returns the live internal list, or null if addAttendee was never called.
     */
    public Iterable<EasAttendee> getAttendees() {
        return attendees;
    }

    /**
     * Each call builds a new exception with this event as its parent and appends it to the list
     * before returning it, so the caller fills in fields on an object that is already registered.
     */
    public EasCalendarException createException() {
        if (null == exceptions) {
            exceptions = new LinkedList<EasCalendarException>();
        }
        EasCalendarException ex = new EasCalendarException(this);
        exceptions.add(ex);
        return ex;
    }

    public String getOrganizerEmail() {
        return getString(PROPERTY_ORGANIZER_EMAIL);
    }

    public String getOrganizerName() {
        return getString(PROPERTY_ORGANIZER_NAME);
    }

    /**
     * Returns null until addCategories has received a non-null set.
     */
    public Collection<EasCategory> getCategories() {
        return mCategories;
    }

    public Iterable<EasCalendarException> getExceptions() {
        return exceptions;
    }

    /**
     * The first non-null set becomes the stored set itself, not a copy, so later calls add into
     * that same object, which the caller still holds. A null argument on the first call leaves the
     * field null, and null or empty sets on later calls are ignored.
     */
    public void addCategories(Set<EasCategory> categories) {
        if (null == mCategories) {
            mCategories = categories;
        } else if (null != categories && categories.size() > 0) {
            mCategories.addAll(categories);
        }
    }

    @Override
    public String toString() {
        // Attendee and exception dumps follow the base text, each framed by START and END markers
        // and left out when its list is null or empty.
        StringBuilder sb = new StringBuilder(super.toString());
        if (null != attendees && attendees.size() > 0) {
            sb.append("=== EasCalendarEvent::attendees START ===\n");
            for (EasAttendee attendee : attendees) {
                sb.append(attendee.toString());
            }
            sb.append("=== EasCalendarEvent::attendees END   ===\n");
        }

        if (null != exceptions && exceptions.size() > 0) {
            sb.append("=== EasCalendarEvent::exceptions START ===\n");
            for (EasCalendarException ex: exceptions) {
                sb.append(ex.toString());
            }
            sb.append("=== EasCalendarEvent::exceptions END   ===\n");
        }

        return sb.toString();
    }

    public void setDuration(Integer duration) {
        addItem(PROPERTY_DURATION, duration);

    }

    public Integer getDuration() {
        return getInt(PROPERTY_DURATION);
    }

    public boolean hasAttendees() {
        return null != attendees && attendees.size() > 0;
    }

    public boolean hasExceptions() {
        return null != exceptions && exceptions.size() > 0;
    }

}
