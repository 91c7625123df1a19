package com.pelvitec.eas.calendar;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Raw collection types are used for attendees, categories and exceptions, hence the unchecked
 * suppression. All three stay null until first use.
 */
@SuppressWarnings("unchecked")
public class CalendarEvent
extends CalendarEventBase {
    private List attendees = null;
    private Set categories = null;
    private List exceptions = null;

    /**
     * Passes a null item name to the base class.
     */
    public CalendarEvent() {
        this(null);
    }

    public CalendarEvent(String name) {
        super(name);
    }

    /**
     * Set the TIME_ZONE property for this Calendar Event.
     * 
     * @param timeZone
     *            The timezone to set. This can be an SimpleTimeZone object or
     *            its base class TimeZone.
     */
    public void setTimeZone(TimeZone timeZone) {
        setProperty(TIME_ZONE, timeZone);
    }

    /**
     * Reads TIME_ZONE only. EventRecurrence keeps its own zone under RECURRENCE_TIME_ZONE.
     */
    public TimeZone getTimeZone() {
        return getTimeZone(TIME_ZONE);
    }

    /**
     * Indicate the display name for the Organizer of this event.
     * 
     * @param orgName
     *            Organizer display name.
     */
    public void setOrganizerDisplayName(String orgName) {
        setProperty(ORGANIZER_DISPLAY_NAME, orgName);
    }

    /**
     * Set the email address for the Event Organizer.
     * 
     * @param email
     *            Organizer email address.
     */
    public void setOrganizerEmail(String email) {
        setProperty(ORGANIZER_EMAIL, email);
    }

    /**
     * Set whether this Event is in fact an All Day Event or not.
     *
     * @param allDayEvent
     *            Value indicating whether the event is an all day event.
     */
    @Override
    public void setAllDayEvent(Integer allDayEvent) {
        setProperty(ALL_DAY_EVENT, allDayEvent);
    }

    /**
     * Get whether or not this event is marked as an all-day event.
     *
     * @return all-day event property
     */
    @Override
    public Integer getAllDayEvent() {
        return getInteger(ALL_DAY_EVENT);
    }

    /**
     * Set the UID of this Event.
     * <p>
     * This method will not check whether or not the provided UID is
     * valid or not; it is up to the developer to guarantee that the string
     * is usable.
     * 
     * @param uid
     *            The UID of this Event.
     */
    public void setUid(String uid) {
        setProperty(UID, uid);
    }

    /**
     * Get the UID of this Event (if any was ever indicated).
     * @return The UID of this Event (or null if it wasn't set).
     */
    public String getUid() {
        return getString(UID);
    }

    /**
     * Add an attendee to the list of attendees.
     *
     * @param attendee
     *            A reference to the Attendee object you wish to add.
     */
    public void addAttendee(Attendee attendee) {
        // The list is created lazily, so getAttendees returns null until the first attendee is
        // added. Duplicate and null entries are accepted as given.
        if (attendees == null) {
            attendees = new LinkedList();
        }
        attendees.add(attendee);
    }

    /**
     * Return the list of attendees.
     *
     * @return The list of attendees that were indicated for this event.
     *         Returns null if no attendees are indicated.
     */
    public Iterable getAttendees() {
        // Returns the live internal list, not a copy, so callers that change it change this event.
        return attendees;
    }

    /**
     * Add an exception event.
     * <p>
     * The new exception keeps a reference to this event as its master
     * appointment and is added to this event's list of exceptions.
     * 
     * @return The new EventException. Populate the exception info as you
     *         would a normal Event.
     */
    public EventException addException() {
        if (exceptions == null) {
            exceptions = new LinkedList();
        }
        // The exception shares this event's item name and holds a back-reference to it, so the
        // child keeps the parent reachable.
        EventException exception = new EventException(this);
        exceptions.add(exception);
        return exception;
    }

    /**
     * For a Calendar Event, return the Organizer display name.
     * 
     * @return Event organizer display name
     */
    public String getOrganizerDisplayName() {
        return getString(ORGANIZER_DISPLAY_NAME);
    }

    public String getOrganizerEmail() {
        return getString(ORGANIZER_EMAIL);
    }

    /**
     * Returns the Set of categories to which this Calendar Event belongs. If no
     * categories are present then the Set will be null.
     * 
     * @return The Set of categories to which this event belongs.
     */
    public Collection getCategories() {
        // Returns the same set object passed to the first setCategories call that received a
        // non-null set, or null.
        return categories;
    }

    /**
     * Return the list of exception child Events, if any.
     * 
     * @return List of exceptions for this Event, or null if there are none.
     */
    public Iterable getExceptions() {
        return exceptions;
    }

    /**
     * Sets the categories that this event will belong to. If categories are
     * already present, the given ones are added to them.
     * 
     * @param cats
     *           Set of categories for this Event.
     */
    public void setCategories(Set cats) {
        // The first non-null set is kept by reference. Later calls add into that same set, so the
        // caller's first set is modified. A null or empty argument on later calls is ignored.
        if (categories == null) {
            categories = cats;
        } else {
            if (cats != null && cats.size() > 0) {
                categories.addAll(cats);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());

        // The attendee and exception sections are appended only when their lists are non-empty;
        // each item's own toString supplies its lines.
        if (attendees != null && attendees.size() > 0) {
            sb.append("=== EasCalendarEvent::attendees START ===\n");
            Iterator it = attendees.iterator();
            while (it.hasNext()) {
                Attendee attendee = (Attendee)it.next();
                sb.append(attendee.toString());
            }
            sb.append("=== EasCalendarEvent::attendees END   ===\n");
        }
        if (exceptions != null && exceptions.size() > 0) {
            sb.append("=== EasCalendarEvent::exceptions START ===\n");
            Iterator it = exceptions.iterator();
            while (it.hasNext()) {
                EventException exception = (EventException)it.next();
                sb.append(exception.toString());
            }
            sb.append("=== EasCalendarEvent::exceptions END   ===\n");
        }
        return sb.toString();
    }

    /**
     * Kept under REMINDER_MINUTES, separate from the REMINDER key in CalendarEventBase.
     */
    public void setReminderMinutes(Integer minutes) {
        setProperty(REMINDER_MINUTES, minutes);
    }

    public Integer getReminderMinutes() {
        return getInteger(REMINDER_MINUTES);
    }

    /**
     * Treats a null list and an empty list alike.
     */
    public boolean hasAttendees() {
        return attendees != null && attendees.size() > 0;
    }

    public boolean hasExceptions() {
        return exceptions != null && exceptions.size() > 0;
    }
}
