package com.pelvitec.eas.calendar;

import com.pelvitec.eas.model.PropertyItem;

/**
 * Typed accessors over PropertyItem keys, shared by CalendarEvent, EventException and
 * EventRecurrence. Every value is boxed, so callers may pass null; what a null does to the stored
 * property is decided by setProperty.
 */
public class CalendarEventBase
extends PropertyItem {
    /**
     * The name goes straight to PropertyItem. CalendarEvent() and EventRecurrence pass null here,
     * and EventException reuses its master's item name.
     */
    public CalendarEventBase(String name) {
        super(name);
    }

    /**
     * Set the BUSY status property.
     * 
     * @param busyStatus
     *            Busy status value.
     */
    public void setBusyStatus(Integer busyStatus) {
        setProperty(BUSY_STATUS, busyStatus);
    }

    /**
     * Set the SENSITIVITY of this Calendar Event.
     * 
     * @param sensitivity
     *            Sensitivity value.
     */
    public void setSensitivity(Integer sensitivity) {
        setProperty(SENSITIVITY, sensitivity);
    }

    /**
     * Set this event's location string.
     * 
     * @param location
     *            Location string.
     */
    public void setLocation(String location) {
        setProperty(LOCATION, location);
    }

    /**
     * Indicate the time for when the event begins.
     * 
     * @param startTime
     *            Event start time.
     */
    public void setStartTime(Long startTime) {
        // Start time, end time and duration are separate properties. Nothing here keeps them
        // consistent, so a caller that changes one must update the others itself.
        setProperty(START_TIME, startTime);
    }

    /**
     * Sets the SUBJECT part of this Calendar Event.
     * 
     * @param subject
     *            A string containing the subject/title.
     */
    public void setSubject(String subject) {
        setProperty(SUBJECT, subject);
    }

    public void setDescription(String description) {
        setProperty(DESCRIPTION, description);
    }

    /**
     * Set the reminder property of this event.
     * 
     * @param reminder
     *            Reminder value.
     */
    public void setReminder(Integer reminder) {
        // REMINDER is a different key from REMINDER_MINUTES in CalendarEvent; setting one does not
        // change the other.
        setProperty(REMINDER, reminder);
    }

    /**
     * Indicate the duration of the event.
     * 
     * @param duration
     *            Duration of the event.
     */
    public void setDuration(Integer duration) {
        setProperty(DURATION, duration);
    }

    /**
     * Set the end time for this Calendar Event.
     * 
     * @param endTime
     *            Event end time.
     */
    public void setEndTime(Long endTime) {
        setProperty(END_TIME, endTime);
    }

    /**
     * Set whether this Event is in fact an All Day Event or not.
     * 
     * @param allDayEvent
     *            Value indicating whether the event is an all day event.
     */
    public void setAllDayEvent(Integer allDayEvent) {
        // ALL_DAY_EVENT holds an Integer, not a Boolean, so the stored value is whatever number
        // the caller supplies.
        setProperty(ALL_DAY_EVENT, allDayEvent);
    }

    // -- Getters

    public Integer getBusyStatus() {
        return getInteger(BUSY_STATUS);
    }

    public Integer getSensitivity() {
        return getInteger(SENSITIVITY);
    }

    /**
     * Return the LastModified property that has been set.
     * 
     * @return LastModified Timestamp.
     */
    public Long getLastModified() {
        return getLong(LAST_MODIFIED);
    }

    public Long getStartTime() {
        return getLong(START_TIME);
    }

    /**
     * Get the subject string.
     * 
     * @return Subject string.
     */
    public String getSubject() {
        return getString(SUBJECT);
    }

    /**
     * Get the organizerName of the event.
     * 
     * @return Organizer name string.
     */
    public String getOrganizerName() {
        return getString(ORGANIZER_NAME);
    }

    public Integer getReminder() {
        return getInteger(REMINDER);
    }

    /**
     * Return the location string for this event.
     * 
     * @return Event location string.
     */
    public String getLocation() {
        return getString(LOCATION);
    }

    /**
     * Set the last-modified timestamp property.
     * 
     * @param lastModified Timestamp to store in the property list.
     */
    public void setLastModified(Long lastModified) {
        setProperty(LAST_MODIFIED, lastModified);
    }

    public void setOrganizerName(String organizerName) {
        setProperty(ORGANIZER_NAME, organizerName);
    }

    public Integer getDuration() {
        return getInteger(DURATION);
    }

    public Long getEndTime() {
        return getLong(END_TIME);
    }

    /**
     * Get the meeting status for this event.
     * 
     * @return Meeting status value.
     */
    public Integer getMeetingStatus() {
        return getInteger(MEETING_STATUS);
    }

    public String getDescription() {
        return getString(DESCRIPTION);
    }

    public String getRecurrence() {
        return getString(RECURRENCE_RULE);
    }

    public void setRecurrence(String recurrence) {
        setProperty(RECURRENCE_RULE, recurrence);
    }

    public Integer getAllDayEvent() {
        return getInteger(ALL_DAY_EVENT);
    }

    /**
     * Get the value of the Response Requested property.
     * 
     * @return An int which indicates whether a response is requested by the
     *         organizer.
     */
    public Integer getResponseRequested() {
        return getInteger(RESPONSE_REQUESTED);
    }

    /**
     * Set the meeting status property for this event.
     * 
     * @param meetingStatus
     *            Meeting status value.
     */
    public void setMeetingStatus(Integer meetingStatus) {
        setProperty(MEETING_STATUS, meetingStatus);
    }

    /**
     * Stored as given, with no range check; read back through getResponseRequested.
     */
    public void setResponseRequested(Integer responseRequested) {
        setProperty(RESPONSE_REQUESTED, responseRequested);
    }
}
