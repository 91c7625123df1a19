/*
 * Stores an attendee's name, email, response status, attendee status and AttendeeType as entries
 * in the inherited PropertyItem store. Each getter reads back what its setter wrote under the same
 * key.
 */
package com.pelvitec.eas.calendar;

import com.pelvitec.eas.model.PropertyItem;

public class Attendee extends PropertyItem {
    public Attendee() {
    }

    public String getName() {
        return getString(ATTENDEE_NAME);
    }

    public void setName(String name) {
        this.setProperty(ATTENDEE_NAME, name);
    }

    public String getEmail() {
        return getString(ATTENDEE_EMAIL);
    }

    public void setEmail(String email) {
        this.setProperty(ATTENDEE_EMAIL, email);
    }

    public Integer getResponseStatus() {
        return getInteger(RESPONSE_STATUS);
    }

    public void setResponseStatus(Integer responseStatus) {
        this.setProperty(RESPONSE_STATUS, responseStatus);
    }

    public void setAttendeeType(AttendeeType attendeeType) {
        setProperty(ATTENDEE_TYPE, attendeeType);
    }

    public Integer getAttendeeStatus() {
        return getInteger(ATTENDEE_STATUS);
    }

    public void setAttendeeStatus(Integer attendeeStatus) {
        setProperty(ATTENDEE_STATUS, attendeeStatus);
    }

    /**
     * Because of the cast, only an AttendeeType or null may sit under ATTENDEE_TYPE; anything else
     * throws ClassCastException here.
     */
    public AttendeeType getAttendeeType() {
        return (AttendeeType)getProperty(ATTENDEE_TYPE);
    }
}
