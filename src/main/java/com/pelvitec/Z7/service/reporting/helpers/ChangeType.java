package com.pelvitec.Z7.service.reporting.helpers;

import com.pelvitec.Z7.service.reporting.helpers.types.ReportType;

/**
 * Connects the kind of change in an items collection, and where it occurred,
 * with the actual {@link ReportType} for this change.
 */
public enum ChangeType {
    /**
     * Argument order is contact type first, calendar type second; swapping them would send
     * calendar changes under contact codes and contact changes under calendar codes.
     */
    CLIENT_ADDS(ReportType.CONTACT_CLIENT_ADDS, ReportType.CALENDAR_CLIENT_MEETING_ADDS),
    CLIENT_CHANGES(ReportType.CONTACT_CLIENT_CHANGES, ReportType.CALENDAR_CLIENT_MEETING_CHANGES),
    CLIENT_DELETES(ReportType.CONTACT_CLIENT_DELETES, ReportType.CALENDAR_CLIENT_MEETING_DELETES),
    SERVER_ADDS(ReportType.CONTACT_SERVER_ADDS, ReportType.CALENDAR_SERVER_MEETING_ADDS),
    SERVER_CHANGES(ReportType.CONTACT_SERVER_CHANGES, ReportType.CALENDAR_SERVER_MEETING_CHANGES),
    SERVER_DELETES(ReportType.CONTACT_SERVER_DELETES, ReportType.CALENDAR_SERVER_MEETING_DELETES),
    ;

    private final ReportType contactCategory;
    private final ReportType calendarCategory;

    /**
     * Every change kind needs both columns filled, since either helper may ask for its own.
     */
    ChangeType(final ReportType contactType, final ReportType calendarType) {
        this.contactCategory = contactType;
        this.calendarCategory = calendarType;
    }

    /**
     * @return the report type describing this change for contacts.
     */
    public ReportType getContactCategory() {
        return contactCategory;
    }

    /**
     * @return the report type describing this change for calendar meetings.
     */
    public ReportType getCalendarCategory() {
        return calendarCategory;
    }
}
