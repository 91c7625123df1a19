/*
 * Three relationship kinds an Attendee can hold as its attendee type.
 */
package com.pelvitec.eas.calendar;

public enum AttendeeType {
    RELATIONSHIP_NONE, RELATIONSHIP_ATTENDEE, RELATIONSHIP_ORGANIZER
}
