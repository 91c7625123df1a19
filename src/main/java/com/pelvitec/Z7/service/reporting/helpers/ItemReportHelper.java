package com.pelvitec.Z7.service.reporting.helpers;

import com.pelvitec.Z7.service.reporting.ReportHelper;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.reporting.helpers.types.ReportType;
import com.pelvitec.Z7.service.reporting.entries.StatusReportEntry;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.report.Consumer;

/**
 * The helper class with fields and methods common for Contact and Calendar
 * report helpers.
 */
public abstract class ItemReportHelper extends ReportHelper {
    public ItemReportHelper(Consumer reportHandler) {
        super(reportHandler);
    }

    /**
     * Common path for all change reports. Without a handler nothing is logged or built; otherwise
     * it logs under the subclass tag and adds a StatusReportEntry carrying only the type's code
     * and the status.
     */
    protected void reportChange(ReportType type, TransferResult status) {
        if (!hasHandler()) {
            return;
        }
        Z7Logger.fine(getTag(), "report " + type + ". status=" + status);
        addReportEntry(new StatusReportEntry(type.getCode()).setStatus(status));
    }

    /**
     * Should be called to report result of the operation of adding
     * a new item from client to the server.
     *
     * @param status status of transfer
     */
    public void reportClientAdds(TransferResult status) {
        // The subclass's toCategory turns the generic ChangeType into its own ReportType, so these
        // six methods serve contacts and calendar alike.
        reportChange(toCategory(ChangeType.CLIENT_ADDS), status);
    }

    /**
     * Should be called to report result of the operation of updating
     * of item from client to the server.
     *
     * @param status status of the operation
     */
    public void reportClientChanges(TransferResult status) {
        reportChange(toCategory(ChangeType.CLIENT_CHANGES), status);
    }

    /**
     * Should be called to report result of the operation of deleting
     * an item from client to the server.
     *
     * @param status status of the operation
     */
    public void reportClientDeletes(TransferResult status) {
        reportChange(toCategory(ChangeType.CLIENT_DELETES), status);
    }

    /**
     * Should be called to report result of the operation of adding of a new
     * item to the client from the server.
     *
     * @param status status of the operation
     */
    public void reportServerAdds(TransferResult status) {
        reportChange(toCategory(ChangeType.SERVER_ADDS), status);
    }

    /**
     * Should be called to report result of the operation of updating
     * of item to the client from the server.
     *
     * @param status status of the operation
     */
    public void reportServerChanges(TransferResult status) {
        reportChange(toCategory(ChangeType.SERVER_CHANGES), status);
    }

    /**
     * Should be called to report result of the operation of deleting
     * of item from the client.
     *
     * @param status status of the operation
     */
    public void reportServerDeletes(TransferResult status) {
        reportChange(toCategory(ChangeType.SERVER_DELETES), status);
    }

    /**
     * Must not return null: reportChange calls getCode on the result whenever a handler is
     * present.
     */
    protected abstract ReportType toCategory(ChangeType type);

    /**
     * Log tag used by reportChange.
     */
    protected abstract String getTag();

}
