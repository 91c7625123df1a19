package com.pelvitec.eas.calendar;

import java.util.Date;
import java.util.TimeZone;

public class EventRecurrence
extends CalendarEventBase {

    /**
     * Passes a null item name to the base class.
     */
    public EventRecurrence() {
        super(null);
    }

    /**
     * Set the recurrence rule to the passed-in string.
     *
     * @param rule Recurrence rule string.
     */
    public void setRecurrenceRule(String rule) {
        setProperty(RECURRENCE_RULE, rule);
    }

    /**
     * Set the recurrence plan name to the passed-in string.
     *
     * @param name Arbitrary name for this recurrence set.
     */
    public void setRecurrenceName(String name) {
        setProperty(RECURRENCE_NAME, name);
    }

    /**
     * Set the TIME_ZONE property for this recurrence.
     * 
     * @param timeZone
     *            The timezone to set. This can be an SimpleTimeZone object or
     *            its base class TimeZone.
     */
    public void setTimeZone(TimeZone timeZone) {
        // Stored under RECURRENCE_TIME_ZONE, not TIME_ZONE, so it does not touch a CalendarEvent's
        // own time zone.
        setProperty(RECURRENCE_TIME_ZONE, timeZone);
    }

    public TimeZone getTimeZone() {
        return getTimeZone(RECURRENCE_TIME_ZONE);
    }

    /**
     * Indicate the appointment type for this Event.
     *
     * @param apptType Appointment type.
     */
    public void setAppointmentType(AppointmentType apptType) {
        // The enum object itself is stored. AppointmentType.fromId turns a numeric id into this
        // value. No getter is provided here.
        setProperty(APPOINTMENT_TYPE, apptType);
    }

    public void setInterval(Integer interval) {
        setProperty(INTERVAL, interval);
    }

    public String getRecurrenceName() {
        return getString(RECURRENCE_NAME);
    }

    /**
     * Return the recurrence rule set by setRecurrenceRule(), if present.
     */
    public String getRecurrenceRule() {
        return getString(RECURRENCE_RULE);
    }

    /**
     * UNTIL is held as a Date, unlike the Long start and end times in CalendarEventBase.
     */
    public Date getUntil() {
        return getDateProperty(UNTIL);
    }

    public void setUntil(Date until) {
        setProperty(UNTIL, until);
    }
}
