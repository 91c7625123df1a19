/*
 * Fetches the rest of one stored email's body from the Exchange server and hands the result to a
 * SearchListener. execute() converts the stored item to an EAS message, limits the body to the
 * missing range and runs a FetchItemTask. The base class then stores the server response under key
 * 10009 and, on success, calls handleSDTaskFinished(), which delivers the first returned message's
 * text and attachments and saves the new folder sync key. The success and failure paths fill the
 * same message id and text-type entries before calling the listener, with Z7_OK or Z7_E_FAIL.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.Z7.service.eas.EASAccountPreferences;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.eas.entity.EmailDAO;
import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.contact.SearchListener;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.Attachment;
import com.pelvitec.eas.protocol.entity.EasFetchResponse;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.sync.ItemOperationFetch;
import com.pelvitec.eas.task.FetchItemTask;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7SyncAttachment;
import com.pelvitec.util.Failure;
import com.pelvitec.token.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * A task which fetches a full mail item.
 * 
 */
public class Z7FetchItemTask extends Z7EasTask {

    private SDSyncItemIdentifier mNativeId;

    private SearchListener mListener;

    private EmailMessage mFetchRequestedItem;

    private int mExistedSize;

    private int mFullSize;

    private long mMessageId;

    private String mContentType;

    private Folder mFolder;

    /**
     * existedSize and fullSize set the body range requested in execute(). l receives the final
     * result and must be non-null, because both notify paths call it without a check.
     */
    public Z7FetchItemTask(SDSyncItemIdentifier nativeId, long messageId, String contentType, EasEventHandler easHandler, int existedSize, int fullSize,
            SearchListener l) {

        super(SDTask.Type.EAS_FETCH_ITEM, easHandler);
        mNativeId = nativeId;
        mMessageId = messageId;
        mListener = l;
        mContentType = contentType;
        mExistedSize = existedSize;
        mFullSize = fullSize;
    }

    @Override
    public void execute() throws EasException {

        /* Fetch the native item from storage */
        EmailDAO emailDao = new EmailDAO(getEasAccount());
        EmailMessage fetchReqItem = emailDao.convertToEas(mNativeId);
        mFetchRequestedItem = fetchReqItem;
        fetchReqItem.setIsHtml("text/html".equals(mContentType));
        // The offset is the part already held and the count is what remains: existedSize 1000 and
        // fullSize 5000 pass 1000 and 4000.
        ItemOperationFetch.setEmailBodyRange(fetchReqItem, mExistedSize, mFullSize - mExistedSize);

        final EASAccountPreferences accountPreferences = getEasAccount().getEasAccountPreferences();
        mFolder = accountPreferences.getFolderSerializer().getFolder(fetchReqItem.getParentId());
        // The sync key is read by the message's parent id, while handleSDTaskFinished() later
        // writes the new key under mFolder's server id.
        final String syncKey = accountPreferences.getSyncKeyMapper().getSyncKey(fetchReqItem.getParentId());

        FetchItemTask task = new FetchItemTask(syncKey, mFolder, fetchReqItem);
        if(getEasAccount().isHotmail()) {
            task.setAttachmentPathCalculator(new AttachmentPathCalculator(getEasAccount()));
        }
        executeEasTask(task);

    }

    private void notifyCompleted(EmailMessage m) {
        putSDTaskData(m);
        put(17, m.getText());

        /*
         * Convert the attachments, if any, into a new list.
         */
        List<Attachment> atts = m.getAttachments();

        // With no attachment list, key 7 is left unset rather than filled with an empty list.
        if (atts != null) {
            List<Z7SyncAttachment> z7Atts = new ArrayList<Z7SyncAttachment>(atts.size());
            for (Attachment a : atts) {
                z7Atts.add(EmailDAO.convertAttachmentToZ7(a));
            }
            put(7, z7Atts);
        }
        getAccount().getReportFactory().createEmailReport().reportEmailReadMore(TransferResult.OK);
        // The listener is called last, after every key above is filled and the read-more report is
        // sent.
        mListener.taskFinished(this, Result.Z7_OK);
    }

    private void notifyFailed() {
        getAccount().getReportFactory().createEmailReport().reportEmailReadMore(TransferResult.FAIL);
        // Uses the item kept by execute(), because a failure may come without any returned
        // message.
        putSDTaskData(mFetchRequestedItem);
        mListener.taskFinished(this, Result.Z7_E_FAIL);
    }

    /**
     * Puts SDTask data such as the message id etc.
     * 
     * @param m
     */
    private void putSDTaskData(EmailMessage m) {
        put(15, mMessageId);
        put(16, EmailDAO.getMessageTextType(m));
        putInt(4, 0);
        putInt(11, -1);
    }

    @Override
    protected void handleSDTaskFinished() {
        /* Got a valid response. Store it */
        EasFetchResponse easFetchResponse= (EasFetchResponse) get(10009);

        // A response with no messages counts as a failure, and when there are several, only the
        // first is delivered.
        List<EmailMessage> fetchResponsItem = easFetchResponse.getEmailMessages();
        if (!(fetchResponsItem == null) && !fetchResponsItem.isEmpty()) {
            notifyCompleted(fetchResponsItem.get(0));
            // The sync key is saved only after a successful delivery, and a null key leaves the
            // stored one unchanged.
            final String syncKey = easFetchResponse.getSyncKey();
            if(syncKey != null) {
                final EASAccountPreferences accountPreferences = getEasAccount().getEasAccountPreferences();
                accountPreferences.getSyncKeyMapper().putSyncKey(mFolder.getServerId(), syncKey);
            }
        } else {
            notifyFailed();
        }
    }

    @Override
    protected boolean handleTaskSpecificExceptions(EasException ex) throws Failure {
        // Returning false tells the base class the exception still needs its code-based handling,
        // so the listener learns of the failure before provisioning is scheduled or a Failure is
        // built.
        notifyFailed();
        return false;
    }

    public String getContentType() {
        return mContentType;
    }
}
