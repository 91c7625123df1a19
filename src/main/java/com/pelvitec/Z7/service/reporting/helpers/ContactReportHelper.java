package com.pelvitec.Z7.service.reporting.helpers;

import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.reporting.helpers.types.ReportType;
import com.pelvitec.Z7.service.reporting.entries.ContactReportEntry;
import com.pelvitec.Z7.service.reporting.entries.StatusReportEntry;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.report.Consumer;

/**
 * This report helper allows creating an entry describing actions
 * that can be done with Contact to the actions reporting handler.
 */
public class ContactReportHelper extends ItemReportHelper {
    public ContactReportHelper(Consumer reportHandler) {
        super(reportHandler);
    }

    /**
     * Should be called to report result of a remote contact search.
     *
     * @param status status of the operation
     */
    public void reportRemoteContactSearch(TransferResult status) {
        // Nothing is logged or built when no handler is attached.
        if (!hasHandler()) {
            return;
        }

        Z7Logger.fine("ContactReportHelper", "report remoteContactSearch. status=" + status);
        addReportEntry(new StatusReportEntry(ReportType.CONTACT_REMOTE_SEARCH.getCode()).setStatus(status));
    }

    @Override
    protected String getTag() {
        return "ContactReportHelper";
    }

    /**
     * Should be called to report result of the operation of adding new contact from device.
     *
     * @param status   status of transfer
     * @param hasEmail whether contact has email
     * @param hasPhone whether contact has phone
     */
    public void reportClientContactAdd(TransferResult status, boolean hasEmail, boolean hasPhone) {
        if (!hasHandler()) {
            return;
        }
        Z7Logger.fine("ContactReportHelper", "report clientContactAdd. status=" + status);
        // Shares the CONTACT_CLIENT_ADDS code with the inherited reportClientAdds, but builds a
        // ContactReportEntry that also carries the email and phone flags, the same entry class
        // ReportType holds as the template for this code.
        addReportEntry(new ContactReportEntry(ReportType.CONTACT_CLIENT_ADDS.getCode())
                .setStatus(status)
                .setHasEmail(hasEmail)
                .setHasPhone(hasPhone));
    }

    @Override
    protected ReportType toCategory(ChangeType changeType) {
        // Selects the contact column of ChangeType, so the inherited change methods emit CONTACT_*
        // codes.
        return changeType.getContactCategory();
    }
}
