package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasSyncException;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.protocol.EasConnectionInfo;
import com.pelvitec.eas.protocol.entity.EasFetchResponse;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.parser.Parser;
import com.pelvitec.eas.wbxml.CaptureBuffer;
import com.pelvitec.eas.task.EASTask;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * ItemOperationFetch implements utility methods that are used to retrieve a
 * full or partial body for an {@link EmailMessage}. It also includes a method
 * to parse the returned body from the server.
 */
public class ItemOperationFetch extends Parser
{
    private static final String TAG = "ItemOperationFetch";
    private EASTask mTask;
    /**
     * Where to store the downloaded MIME emails.
     */
    private IMimeAttachmentPathCalculator mPathCalculator;

    /**
     * pathCalculator may be null; it is only handed on to EmailParser.
     */
    public ItemOperationFetch(EASTask task, IMimeAttachmentPathCalculator pathCalculator)
    {
        mTask = task;
        mPathCalculator = pathCalculator;
    }

    /**
     * Prepare the request to fetch all the body part of corresponding email.
     *
     * @param message EmailMessage whose full bodyData is to be fetched.
     */
    public static void setEmailFullBodyRequest(EmailMessage message, EmailBodyContentType contentType)
    {
        // A missing size of zero makes serializeFetchItemRequest send neither a size limit nor a
        // range, so the whole body is requested.
        message.setMissingBodySize(0);
        message.setExistingBodySize(0);

        // explicitly ensure emails post-decoding are always in the proper content format
        // by setting the isHtml flag in the EmailMessage accordingly.
        message.setIsHtml(contentType != EmailBodyContentType.TEXT);
    }

    /**
     * Prepare the request to fetch the partial body of corresponding email.
     *
     * @param msg EmailMessage whose partial bodyData is to be fetched.
     */
    public static void setEmailBodyTruncation(EmailMessage msg, int truncationSize)
    {
        // Only the first truncationSize characters of the body are requested.
        msg.setExistingBodySize(0);
        // An existing size of 0 with a positive missing size selects the size-limit branch in
        // serializeFetchItemRequest, not the range branch.
        msg.setMissingBodySize(truncationSize);

        // force bodies to be fetched in TEXT format so that the truncation applies.
        msg.setIsHtml(false);
    }

    /**
     * Prepare the request to fetch a range of the text part of corresponding email.
     * @param msg EmailMessage whose bodyData is to be fetched.
     */
    public static void setEmailBodyRange(EmailMessage msg, int existingSize, int missingSize)
    {
        // When both sizes are positive, serializeFetchItemRequest sends a range instead of a size
        // limit. responsesParser then strips the first existingSize characters of the returned
        // text.
        msg.setExistingBodySize(existingSize);
        msg.setMissingBodySize(missingSize);
    }

    /**
     * Fetches a item to be downloaded from the server.
     *
     * @param syncKey syncKey of corresponding folder fetched lastly.
     * @param folder Folder the message belongs to.
     * @param message The message to be fetched.
     * @return the fetched items
     * @throws EasException
     */
    public EasFetchResponse fetchItem(String syncKey, Folder folder, EmailMessage message) throws EasException
    {
        return fetchItem(syncKey, folder, Collections.singletonList(message));
    }

    /**
     * Fetches items to be downloaded from the server.
     *
     * @param syncKey syncKey of corresponding folder fetched lastly.
     * @param folder Folder the messages belong to.
     * @param itemsToFetch The messages to be fetched.
     * @return the fetched items
     * @throws EasException
     */
    public EasFetchResponse fetchItem(String syncKey, Folder folder, List<EmailMessage> itemsToFetch)
            throws EasException
    {
        // Uses the ItemOperations command when the server supports it. Otherwise it falls back to
        // a Sync command that carries fetch entries.
        final boolean isNewImpl = mTask.getSyncService().getConnectionInfo().isItemOperationsSupported();
        if (isNewImpl)
        {
            return fetchItemNewImpl(itemsToFetch);
        }
        else
        {
            return fetchItemOldImpl(syncKey, folder, itemsToFetch);
        }
    }

    /**
     * The response built here carries messages only, never a sync key.
     */
    private EasFetchResponse fetchItemNewImpl(List<EmailMessage> itemsToFetch) throws EasException
    {
        List<EmailMessage> responseItems = new LinkedList<EmailMessage>();
        // An empty list sends no request and yields an empty result.
        if (!itemsToFetch.isEmpty())
        {
            EasResponse resp = null;
            try
            {
                CaptureBuffer serializer = new CaptureBuffer();
                serializer.start(1285);
                for (EmailMessage mail : itemsToFetch)
                {
                    serializeFetchItemRequest(serializer, mail);
                }
                serializer.end().done();
                mTask.log().v(TAG, "sending ItemOperations request");
                resp = mTask.sendHttpClientPost("ItemOperations", serializer.toByteArray());
                mTask.log().v(TAG, "response: " + resp);
                mTask.checkEasHttpResponseCode(resp.getCode());
                parseResponse(itemsToFetch, responseItems, resp.getEntity().getInputStream());
            }
            catch (IOException ex)
            {
                throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, ex);
            }
            catch (ParseException e)
            {
                throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
            }
            finally
            {
                // resp is still null here if the post did not complete.
                EasResponse.consumeContent(resp);
            }

        }
        return new EasFetchResponse(responseItems);
    }

    private EasFetchResponse fetchItemOldImpl(String syncKey, Folder folder, List<EmailMessage> itemsToFetch)
            throws EasException
    {
        final EasFetchResponse response;
        // The Sync-based fetch needs an established key. With a null key or "0" the result has a
        // null key and a null message list.
        if (syncKey != null && !"0".equals(syncKey))
        {
            List<EmailMessage> responseItems = new LinkedList<EmailMessage>();
            String newSyncKey = null;
            if (!itemsToFetch.isEmpty())
            {
                EasResponse resp = null;
                try
                {
                    CaptureBuffer serializer = new CaptureBuffer();
                    serializer.start(5).start(28).start(15);
                    serializer.data(16, folder.getCollectionClass());
                    serializer.data(11, syncKey);
                    serializer.data(18, folder.getServerId());

                    serializer.start(23);
                    EasConnectionInfo connectionInfo = mTask.getSyncService().getConnectionInfo();
                    // Body options come from the first message only and apply to every item in the
                    // batch.
                    EmailMessage message = itemsToFetch.get(0);
                    if (connectionInfo.isProtocolVersionUnder2007())
                    {
                        serializer.data(25, 0);
                        if (message.isHtml() && connectionInfo.isHotmail())
                        {
                            // HACK for Hotmail when dealing with htmlBody
                            serializer.data(34, 2);
                            serializer.data(35, 8);
                        }
                    }
                    else
                    {
                        String bodyType = message.isHtml() ? "2" : "1";
                        serializer.start(1093); // BodyPreference

                        serializer.data(1094, bodyType);
                        serializer.data(1095, 0);

                        serializer.end();
                    }
                    serializer.end(); // End 23

                    serializer.start(22);
                    for (EmailMessage mail : itemsToFetch)
                    {
                        serializeFetchItemRequestOldImpl(serializer, mail);
                    }
                    serializer.end();

                    // Closes the three elements opened at the start, after the options and the
                    // item list are closed.
                    serializer.end().end().end().done();
                    mTask.log().v(TAG, "sending ItemOperations request");
                    resp = mTask.sendHttpClientPost("Sync", serializer.toByteArray());
                    mTask.log().v(TAG, "response: " + resp);
                    mTask.checkEasHttpResponseCode(resp.getCode());
                    newSyncKey = parseResponseOldImpl(syncKey, folder, itemsToFetch, responseItems, resp
                            .getEntity().getInputStream());
                }
                catch (IOException ex)
                {
                    throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, ex);
                }
                catch (ParseException e)
                {
                    throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
                }
                finally
                {
                    EasResponse.consumeContent(resp);
                }
            }
            response = new EasFetchResponse(newSyncKey, responseItems);
        }
        else
        {
            response = new EasFetchResponse(null, null);
        }
        return response;

    }

    private void serializeFetchItemRequest(CaptureBuffer s, EmailMessage message) throws IOException
    {
        s.start(1286);
        s.data(1287, "Mailbox");
        s.data(18, message.getParentId());
        s.data(13, message.getServerId());
        s.start(1288);

        // ask the current body.
        s.start(1093);
        s.data(1094, message.isHtml() ? "2" : "1");
        int existingBodySize = message.getExistingBodySize();
        int missingSize = message.getMissingBodySize();
        // A size limit is sent only when none of the body is held yet. If part is already held, a
        // range is sent below instead.
        if (missingSize > 0 && existingBodySize <= 0)
        {
            // Client asks fetching for a large email
            s.data(1095, missingSize);
        }
        s.end(); // BodyPreference

        if (missingSize > 0 && existingBodySize > 0)
        {
            // Client asks fetching for a large email, and has got partial text, asks for rest of
            // the text.
            final String range = existingBodySize + "-" + (existingBodySize + missingSize - 1);
            s.data(1289, range);
        }

        s.end(); // Options
        s.end();
    }

    private void serializeFetchItemRequestOldImpl(CaptureBuffer s, EmailMessage message) throws IOException
    {
        s.start(10).data(13, message.getServerId()).end();
    }

    public void parseResponse(List<EmailMessage> itemsToFetch, List<EmailMessage> responses,
            InputStream inputStream) throws EasException, IOException, ParseException
    {
        setInput(inputStream);
        checkStartDocumentTag(1285);

        while (nextTag(0) != 3)
        {
            if (tag == 1293)
            {
                // Any status other than 1 throws, so one bad status fails the whole batch.
                checkStatus(getValueInt());
            }
            else if (tag == 1294)
            {
                responsesParser(1286, itemsToFetch, responses);
            }
            else
            {
                skipTag();
            }
        }
    }

    public String parseResponseOldImpl(String syncKey, Folder folder, List<EmailMessage> itemsToFetch, List<EmailMessage> data,
            InputStream inputStream) throws EasException, IOException, ParseException
    {
        setInput(inputStream);
        checkStartDocumentTag(5);
        String newSyncKey = null;

        while (nextTag(0) != 3)
        {
            if (tag == 15 || tag == 28)
            {
                // descend into the collection elements
            }
            else if (tag == 14)
            {
                checkStatus(getValueInt());
            }
            else if (tag == 22)
            {
                skipTag();
            }
            else if (tag == 6)
            {
                responsesParser(10, itemsToFetch, data);
            }
            else if (tag == 20)
            {
                skipTag();
            }
            else if (tag == 11)
            {
                String newKey = getValue();
                // A key equal to the one sent is reported as null, so the caller keeps its current
                // key.
                if (!newKey.equals(syncKey))
                {
                    newSyncKey = newKey;
                }
            }
            else
            {
                skipTag();
            }
        }
        return newSyncKey;
    }

    /**
     * Parses the email elements of a commands section.
     *
     * @throws EasException
     * @throws ParseException
     */
    public void commandsParserOldImpl(String syncKey, Folder folder, List<EmailMessage> data)
            throws EasException, IOException, ParseException
    {
        // One parser instance serves every email in the section. Only the two fetched-email tags
        // are read; everything else is skipped.
        EmailParser emailParser = new EmailParser(this, mPathCalculator);
        while (nextTag(22) != 3)
        {
            if (tag == 7)
            {
                skipTag();
            }
            else if (tag == 9 || tag == 33)
            {
                skipTag();
            }
            else if (tag == 8)
            {
                skipTag();
            }
            else if (tag == 10 || tag == 1286)
            {
                // reads the email fetched from the server
                emailParser.readEmail(tag, folder.getServerId());
            }
            else
            {
                skipTag();
            }
        }
    }

    /**
     * Parses the server response regarding bodyData fetch.
     * @param tagNo
     */
    private void responsesParser(int tagNo, List<EmailMessage> itemsToFetch, List<EmailMessage> data)
            throws IOException, ParseException
    {
        // Each fetched email is matched back to its request by server id, so the parent id and the
        // already-held size can be applied.
        while (nextTag(tagNo == 10 ? 6 : 1294) != 3)
        {
            if (tag == tagNo)
            {
                EmailMessage fetchedMessage = new EmailParser(this, mPathCalculator).readEmail(tag);
                EmailMessage requestedMessage = null;
                for (int i = 0; i < itemsToFetch.size(); i++)
                {
                    EmailMessage msg = itemsToFetch.get(i);
                    // The first request with a matching server id wins. Each fetched email scans
                    // the whole request list.
                    if (msg.getServerId().equals(fetchedMessage.getServerId()))
                    {
                        requestedMessage = msg;
                        break;
                    }
                }

                // An email matching no request is still added, but without a parent id or
                // trimming.
                if (requestedMessage != null)
                {
                    // Set the parentId
                    fetchedMessage.setParentId(requestedMessage.getParentId());

                    // Drop the part of the body the client already has
                    int existingBodySize = requestedMessage.getExistingBodySize();
                    if (existingBodySize > 0)
                    {
                        cutExistingPartOfBody(fetchedMessage, existingBodySize);
                    }
                }
                data.add(fetchedMessage);
            }
            else
            {
                skipTag();
            }
        }
    }

    private void cutExistingPartOfBody(EmailMessage fetchedMessage, int existingBodySize)
    {
        // Text no longer than the existing size is kept whole instead of emptied. With existing
        // 5000, a 7000-character text keeps its last 2000 characters, while a 4000-character text
        // is left as is.
        if (existingBodySize > 0)
        {
            String txt = fetchedMessage.getText();
            if (txt.length() > existingBodySize)
            {
                txt = txt.substring(existingBodySize);
            }
            fetchedMessage.setText(txt);
        }
    }

    private void checkStatus(int status) throws EasSyncException
    {
        // Only status 1 counts as success. Any other value raises EasSyncException code 12 with
        // the status in the message.
        if (status != 1)
        {
            throw new EasSyncException(EasException.CODE_UNKNOWN_SYNC_STATUS, "ItemOperation status error: " + status);
        }
    }
}
