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
    private final EmailReportHelper first;
    private final ContactReportHelper second;
    private final CalendarReportHelper third;

    /**
     * All three helpers share the same consumer, so email, contact and calendar entries go to one
     * sink. A null handler is passed on to each of them.
     */
    public ReportComponents(Consumer handler) {
        first = new EmailReportHelper(handler);
        second = new ContactReportHelper(handler);
        third = new CalendarReportHelper(handler);
    }

    public EmailReportHelper getFirstHandler() {
        return first;
    }

    public ContactReportHelper getSecondHandler() {
        return second;
    }

    public CalendarReportHelper getThirdHandler() {
        return third;
    }
}
