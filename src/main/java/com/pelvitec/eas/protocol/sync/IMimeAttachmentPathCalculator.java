package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.protocol.entity.EmailMessage;

import java.io.File;

/**
 * Supplies destination files for attachment data saved while fetched emails are parsed.
 * HtmlEmailSync passes null for it when building ItemOperationFetch.
 */
public interface IMimeAttachmentPathCalculator
{
    /**
     * Gets a file to save mime attachment email data to
     *
     * @param msg The email message
     * @param fileName Name of the stored file
     * @return File
     */
    public File getAttachmentPath(EmailMessage msg, String fileName);

    /**
     * Gets a path to save an attachment file.
     *
     * @param msg The email message
     * @param fileName Name of the stored file
     * @return File with external storage as base directory
     */
    public File getExternalAttachmentPath(EmailMessage msg, String fileName);


}
