package com.pelvitec.Z7.service.reporting;

import com.pelvitec.Z7.service.reporting.helpers.CalendarReportHelper;
import com.pelvitec.Z7.service.reporting.helpers.ContactReportHelper;
import com.pelvitec.Z7.service.reporting.helpers.EmailReportHelper;
import com.pelvitec.report.Consumer;

/**
 * Holds the report helpers that share one consumer.
 * 
 */
public class ReportComponents {
    private final EmailReportHelper emailHelper;
    private final ContactReportHelper contactHelper;
    private final CalendarReportHelper calendarHelper;

    /**
     * All three helpers share the same consumer, so email, contact and calendar entries go to one
     * sink. A null handler is passed on to each of them.
     */
    public ReportComponents(Consumer handler) {
        emailHelper = new EmailReportHelper(handler);
        contactHelper = new ContactReportHelper(handler);
        calendarHelper = new CalendarReportHelper(handler);
    }

    public EmailReportHelper getEmailHelper() {
        return emailHelper;
    }

    public ContactReportHelper getContactHelper() {
        return contactHelper;
    }

    public CalendarReportHelper getCalendarHelper() {
        return calendarHelper;
    }
}
