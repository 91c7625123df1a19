/*
 * Sends one outgoing email over EAS and then settles its local bookkeeping and usage reports. The
 * constructor caches the account's email sync content handler. On success the item's pending-add
 * mark and change-log entry are cleared and committed, an OK report is made, and the local copy is
 * deleted. On a task-specific exception a FAIL report is made, and on task failure the pending-add
 * mark is cleared before the base handling runs.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.Z7.service.eas.EasEmailSyncContentHandler;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.reporting.helpers.EmailReportHelper;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.Attachment;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.task.SendEmailTask;
import com.pelvitec.util.Failure;

import java.util.List;
import java.util.logging.Level;

public class Z7SendEmailTask extends Z7EasTask
{
    public static final String TAG = "Z7SendEmailTask";

    private final EmailMessage mEmail;
    private final EasEmailSyncContentHandler mEmailHandler;

    private int mFolderId;
    private int mNativeId;
    private int mItemId;

    public Z7SendEmailTask(int aFolderId, int aNativeId, EmailMessage aEmail, int aItemId, EasEventHandler easEventHandler)
    {
        super(SDTask.Type.EAS_SEND_EMAIL, easEventHandler);
        mEmail          = aEmail;
        mFolderId       = aFolderId;
        mNativeId       = aNativeId;
        mItemId         = aItemId;
        // Looks up the handler registered under type 256 once; the cast fails at construction if
        // that handler is of another class.
        mEmailHandler   = (EasEmailSyncContentHandler) easEventHandler.getAccount().getSyncContentHandler((short) 256);
    }


    @Override
    public void execute() throws EasException
    {
        getEasEventHandler().getAccount().getEmailSyncDataStore();

        executeEasTask(new SendEmailTask(mEmail));
    }


    @Override
    protected void handleSDTaskFailed()
    {
        EasEmailSyncContentHandler emailHandler = (EasEmailSyncContentHandler) getEasEventHandler().getAccount().getSyncContentHandler((short) 256);

        emailHandler.unmarkProcessingAdds(mItemId);
        super.handleSDTaskFailed();
    }


    @Override
    protected void handleSDTaskFinished()
    {
        // Locking the handler keeps the unmark, change-log removal and commit together for other
        // code that synchronizes on the same handler.
        synchronized (mEmailHandler)
        {
            mEmailHandler.unmarkProcessingAdds(mItemId);
            mEmailHandler.deleteFromChangeLog((short) 1, mItemId);
            mEmailHandler.getTxLog().commit();
        }

        // Reporting happens before the local delete, so the send is counted as OK even if the
        // delete below fails.
        reportEmailSent(TransferResult.OK);

        try
        {
            getEasEventHandler().getAccount().getEmailSyncDataStore().deleteMailLocal(mFolderId, mNativeId);
        }
        catch (Exception ex)
        {
            if (Z7Logger.isLoggable(Level.SEVERE))
            {
                Z7Logger.log(Level.SEVERE, TAG, "[ADC.deleteMailLocal] failed", ex);
            }
        }
    }


    private void reportEmailSent(TransferResult status)
    {
        EmailReportHelper emailReport = getAccount().getReportFactory().createEmailReport();

        // Action types 0 to 3 pick the sent, reply or forward report; any other type reports
        // nothing for the message, though its attachments are still reported below.
        switch (mEmail.getActionType())
        {
            case 0:
                emailReport.reportEmailSent(status, mEmail.getExistingBodySize());
                break;
            case 1:
            case 2:
                emailReport.reportEmailReply(status, mEmail.getExistingBodySize());
                break;
            case 3:
                emailReport.reportEmailForward(status, mEmail.getExistingBodySize());
                break;
        }

        List<Attachment> attachments = mEmail.getAttachments();
        if (attachments != null)
        {
            for (Attachment attachment : attachments)
            {
                emailReport.reportEmailAttachmentSent(status, attachment.mSize, attachment.getExtension());
            }
        }
    }

    @Override
    protected boolean handleTaskSpecificExceptions(EasException aException) throws Failure
    {
        // Reports the failure, with one failure report per attachment, and returns false for every
        // exception.
        reportEmailSent(TransferResult.FAIL);
        return false;
    }
}
