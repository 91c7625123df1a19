package com.pelvitec.Z7.service.reporting.helpers;

import com.pelvitec.Z7.service.reporting.helpers.types.ReportType;
import com.pelvitec.Z7.service.reporting.entries.MeetingResponse;
import com.pelvitec.Z7.service.reporting.entries.MeetingStatusReportEntry;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.report.Consumer;

/**
 * This report helper allows creating an entry describing actions
 * that can be done with Calendar to the actions reporting handler.
 */
public class CalendarReportHelper extends ItemReportHelper {
    public CalendarReportHelper(Consumer reportHandler) {
        super(reportHandler);
    }

    @Override
    protected String getTag() {
        return "CalendarReportHelper";
    }

    @Override
    protected ReportType toCategory(ChangeType changeType) {
        return changeType.getCalendarCategory();
    }

    /**
     * Called to report meeting request response.
     *
     * @param responseCode code of the response; unknown codes are not reported
     */
    public void reportMeetingResponse(int responseCode) {
        // With no handler, the response code is not even looked up.
        if (!hasHandler()) {
            return;
        }
        // Unknown codes give null and are dropped: no entry is added and nothing is logged.
        MeetingResponse responseType = MeetingResponse.fromId(responseCode);
        if (responseType != null) {
            addReportEntry(new MeetingStatusReportEntry(ReportType.CALENDAR_RESPOND_MEETING_REQUEST.getCode())
                    .setMeetingStatus(responseType));
            Z7Logger.fine("CalendarReportHelper", "report meetingRequestResponse. MeetingStatus=" + responseType.getValue());
        }
    }
}
