package com.pelvitec.Z7.service.reporting.helpers;

import com.pelvitec.Z7.service.reporting.ReportHelper;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.reporting.helpers.types.ReportType;
import com.pelvitec.Z7.service.reporting.entries.SizedReportEntry;
import com.pelvitec.Z7.service.reporting.entries.StatusReportEntry;
import com.pelvitec.Z7.service.reporting.entries.TypedReportEntry;
import com.pelvitec.report.Consumer;

import java.io.File;

/**
 * This report helper allows creating an entry describing actions
 * that can be done with email messages to the actions reporting handler.
 */
public class EmailReportHelper extends ReportHelper {
    public EmailReportHelper(Consumer reportHandler) {
        super(reportHandler);
    }


    /**
     * Should be called to report result of a delete operation.
     *
     * @param status status of transfer
     */
    public void reportEmailDelete(TransferResult status) {
        // Every report method here returns early without a handler, so no entry object is built
        // when reporting is off.
        if (!hasHandler()) {
            return;
        }
        addReportEntry(new StatusReportEntry(ReportType.EMAIL_DELETE.getCode()).setStatus(status));
    }

    /**
     * Should be called to report result of the operation of sending email message.
     *
     * @param status status of transfer
     * @param size   size of email message
     */
    public void reportEmailSent(TransferResult status, long size) {
        if (!hasHandler()) {
            return;
        }
        // The size is stored as given; no check is made for negative values.
        addReportEntry(new SizedReportEntry(ReportType.EMAIL_SENT.getCode()).setStatus(status).setSize(size));
    }

    /**
     * Should be called to report result of the operation of replying to email message.
     *
     * @param status status of transfer
     * @param size   size of email message
     */
    public void reportEmailReply(TransferResult status, int size) {
        if (!hasHandler()) {
            return;
        }

        addReportEntry(new SizedReportEntry(ReportType.EMAIL_REPLY.getCode()).setStatus(status).setSize(size));
    }

    /**
     * Should be called to report result of the operation of forwarding of email message.
     *
     * @param status status of transfer
     * @param size   size of email message
     */
    public void reportEmailForward(TransferResult status, int size) {
        if (!hasHandler()) {
            return;
        }

        addReportEntry(new SizedReportEntry(ReportType.EMAIL_FORWARD.getCode()).setStatus(status).setSize(size));
    }

    /**
     * Should be called to report result of sending of an attachment
     * to email message.
     *
     * @param status status of transfer
     * @param size   size of attachment
     * @param type   type of attachment
     */
    public void reportEmailAttachmentSent(TransferResult status, long size, String type) {
        if (!hasHandler()) {
            return;
        }

        addReportEntry(new TypedReportEntry(ReportType.EMAIL_ATTACHMENT_SENT.getCode())
                .setStatus(status).setSize(size).setType(type));
    }

    /**
     * Should be called to report result of the marking email as either read or unread.
     *
     * @param status status of transfer
     * @param read   <code>true</code> if email is set to be read
     */
    public void reportEmailMarkReadState(TransferResult status, boolean read) {
        if (!hasHandler()) {
            return;
        }
        // One method covers both directions: the read flag alone picks EMAIL_MARK_READ or
        // EMAIL_MARK_UNREAD, and the status is attached the same way.
        addReportEntry(new StatusReportEntry(read ? ReportType.EMAIL_MARK_READ.getCode() :
                ReportType.EMAIL_MARK_UNREAD.getCode()).setStatus(status));
    }

    /**
     * Should be called to report result of the operation of fetching
     * of more text for email message.
     *
     * @param status status of transfer
     */
    public void reportEmailReadMore(TransferResult status) {
        if (!hasHandler()) {
            return;
        }
        addReportEntry(new StatusReportEntry(ReportType.EMAIL_READ_MORE.getCode()).setStatus(status));
    }

    /**
     * Should be called to report result of the operation of fetching
     * of new email messages from server.
     *
     * @param status status of transfer
     */
    public void reportEmailNewMail(TransferResult status) {
        if (!hasHandler()) {
            return;
        }

        addReportEntry(new StatusReportEntry(ReportType.EMAIL_NEW_MAIL.getCode()).setStatus(status));
    }

    /**
     * Should be called to report result of the operation of creation of new email
     * folder on server.
     *
     * @param status status of transfer
     */
    public void reportEmailNewFolder(TransferResult status) {
        if (!hasHandler()) {
            return;
        }

        addReportEntry(new StatusReportEntry(ReportType.EMAIL_NEW_FOLDER.getCode()).setStatus(status));
    }

    /**
     * Should be called to report downloading email attachment.
     *
     * @param status   status of transfer
     * @param download a file containing the downloaded content
     */
    public void reportEmailDownloadAttachment(TransferResult status, File download) {
        if (!hasHandler()) {
            return;
        }
        // A null file is still reported, with size 0 and an empty extension from getFileExtension.
        long size = download == null ? 0 : download.length();
        addReportEntry(new TypedReportEntry(ReportType.EMAIL_DOWNLOAD_ATTACHMENT.getCode())
                .setStatus(status).setSize(size).setType(getFileExtension(download)));
    }

    /**
     * Should be called to report moving email.
     *
     * @param status status of transfer
     */
    public void reportEmailMove(TransferResult status) {
        if (!hasHandler()) {
            return;
        }
        addReportEntry(new StatusReportEntry(ReportType.EMAIL_MOVE.getCode()).setStatus(status));
    }

    /**
     * Returns the text after the last dot, or an empty string for a null file, a name of one
     * character or less, or a name without a dot. Examples: "photo.tar.gz" gives "gz", ".profile"
     * gives "profile", "notes" and "a." give "".
     */
    private String getFileExtension(File file) {
        if (file != null) {
            String fullName = file.getName();
            // Names of length 0 or 1 give an empty string without searching for a dot.
            if (fullName.length() > 1) {
                int index = fullName.lastIndexOf('.');
                // lastIndexOf returns -1 when there is no dot; a trailing dot gives an empty
                // substring rather than an exception.
                return index >= 0 ? fullName.substring(index + 1) : "";
            }
        }
        return "";
    }
}
