/*
 * Sends an outgoing email. The full MIME message is first written to a temporary file. The code
 * then picks a command string: SendMail, or SmartReply or SmartForward with the original item's
 * ids. It posts the file with that command and a 90-second timeout and checks the HTTP code. Two
 * nested finally blocks consume the response content first and then release the temp file, on
 * success and on failure.
 */
package com.pelvitec.eas.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.protocol.entity.Attachment;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.model.SyncItem;
import com.pelvitec.eas.wbxml.CaptureBuffer;
import com.pelvitec.eas.protocol.parser.SerializerCore;
import com.pelvitec.eas.util.TempFile;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

public class SendEmailTask extends EASTask {

    private static final String TAG = "SendEmailTask";
    /**
     * These fragments are appended after the command name to form the command string.
     */
    private static final String COLLECTION_ID_TAG = "&CollectionId=";
    private static final String ITEM_TAG = "&ItemId=";
    private static final String SAVE_TAG = "&SaveInSent=T";

    /**
     * In milliseconds, so 90 seconds.
     */
    private static final int SEND_MAIL_TIMEOUT = 90000;

    private EmailMessage mEmail;

    public SendEmailTask(EmailMessage email) {
        mEmail = email;
    }

    @Override
    public Object execute() throws EasException {
        // Stays null if anything fails before the POST returns, and that null is what the inner
        // finally passes to EasResponse.consumeContent.
        EasResponse resp = null;
        TempFile tmpFile = null;
        // The nesting fixes the cleanup order: the response content is consumed first, then the
        // temp file is released, even when an exception escapes.
        try {
            try {
                tmpFile = new TempFile();
                // The whole MIME message is written to the file before the command is chosen and
                // the file is posted.
                writeContent(tmpFile.getOutputStream());

                String commandUrl = getCommand();

                log().d(TAG, "Sending email " + commandUrl);

                debugAttachmentsSize();

                resp = sendHttpClientPostMsg(commandUrl, tmpFile.getTempFile(), SEND_MAIL_TIMEOUT);
                log().d(TAG, "Email sent " + commandUrl);

                checkEasHttpResponseCode(resp.getCode());
            } catch (IOException e) {
                // An IOException from creating or writing the temp file, or from sending, is
                // reported with the serialization-failed code.
                throw new EasException(EasException.CODE_MIME_MESSAGE_SERIALIZATION_FAILED, "Sending email failed", e);
            } finally {
                EasResponse.consumeContent(resp);
            }
        } finally {
            if (tmpFile != null) {
                tmpFile.release();
            }
        }

        // Success is shown only by the absence of an exception; the result is always null.
        return null;
    }

    private void debugAttachmentsSize() {
        Attachment a;
        List<Attachment> attachments = mEmail.getAttachments();
        if (attachments != null) {
            Iterator<Attachment> it = attachments.iterator();

            while (it.hasNext()) {
                a = it.next();
                log().d(TAG, "Email attachment name: " + a.mFileName + " size: " + a.mSize);
            }
        }
    }

    private void writeContent(OutputStream os) throws IOException {
        mEmail.writeMIME(os);

    }

    /**
     * Example: action type 1, flags 0, original item with server id "5" and parent id "7" yields
     * "SmartReply&SaveInSent=T&ItemId=5&CollectionId=7". Every other path returns plain
     * "SendMail&SaveInSent=T".
     */
    private String getCommand() {
        SyncItem refItem = mEmail.getOriginalMessage();

        if (refItem != null && refItem.getParentId() != null) {
            // Any of these flags forces a plain send
            if ((mEmail.getFlags() & 0x70) != 0) {
                return "SendMail" + SAVE_TAG;
            }

            // Type 3 maps to forward and types 1 and 2 map to reply; any other value leaves the
            // switch and falls to the SendMail return below.
            switch (mEmail.getActionType()) {
                case 3:
                    return getCommandUrl("SmartForward", refItem);
                case 1:
                case 2:
                    return getCommandUrl("SmartReply", refItem);
            }
        }

        return "SendMail" + SAVE_TAG;
    }

    private String getCommandUrl(String action, SyncItem item) {
        // The parameter order is always SaveInSent, then ItemId from the item's server id, then
        // CollectionId from its parent id.
        return action + SAVE_TAG + ITEM_TAG + item.getServerId() + COLLECTION_ID_TAG + item.getParentId();

    }

    private void writeOperationData(int operationTag, OutputStream os, EmailMessage email) throws IOException {
        SerializerCore s = new SerializerCore(os);

        s.start(operationTag);
        s.data(1361, email.getClientId());
        s.tag(1352);

        s.start(1355);
        s.data(1356, email.getOriginalMessage().getParentId());
        s.data(1357, email.getOriginalMessage().getServerId());
        s.end();

        s.writeBLOB(1360, email.getMIMEMessageInputStream());

        s.end().done();
    }

    // Non streamed.
    private byte[] getEmailSendRequest(EmailMessage email) throws IOException {
        CaptureBuffer s = new CaptureBuffer();

        s.start(1349);

        s.data(1361, email.getClientId());
        s.tag(1352);

        s.writeBLOB(1360, email.getMIMEMessageInputStream());

        s.end().done();

        return s.toByteArray();
    }

    @Override
    public String getTag() {
        return TAG;
    }

}
