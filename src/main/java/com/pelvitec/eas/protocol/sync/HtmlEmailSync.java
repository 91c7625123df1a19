/*
 * Syncs emails in two passes. sync runs the ContentSync pass on a copy of the properties with
 * truncation size zero. contentReceived, the hook overridden from ContentSync, then fetches bodies
 * for that batch through ItemOperationFetch and passes the result to the request's content
 * handler, if one is set. mProps is never altered, so its truncation size still decides in
 * readSmallEmail whether each email gets its full body or only a truncated text body.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.EasFetchResponse;
import com.pelvitec.eas.protocol.entity.EasSyncRequest;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.IEasContentHandler;
import com.pelvitec.eas.task.ExchangeSyncTask;

import java.util.List;

/**
 * A content sync that syncs emails without bodies and then fetches the body
 * content on a per-email basis.
 */
public class HtmlEmailSync extends ContentSync
{
    /**
     * The caller's properties, never modified here; their truncation size is the full-or-truncated
     * threshold and their content type is used for full bodies.
     */
    private SyncProperties mProps;

    public HtmlEmailSync(ExchangeSyncTask task, SyncProperties props)
    {
        super(task);
        mProps = props;
    }

    @Override
    protected boolean contentReceived(EasSyncRequest request, EasSyncResponse emptyBodyEmails)
            throws EasException
    {
        // Read smaller emails completely; get partial content for large emails
        EasSyncResponse fetchedEmails = readSmallEmail(request, emptyBodyEmails, mProps);
        if (fetchedEmails.getSyncKey() == null)
        {
            fetchedEmails.setSyncKey(emptyBodyEmails.getSyncKey());
        }
        boolean isYieldNeeded = false;
        IEasContentHandler contentHandler = request.getContentHandler();
        if (contentHandler != null)
        {
            contentHandler.handleSyncResponse(request.getSyncFolder(), fetchedEmails);
            // True only when a content handler received the batch; without a handler the fetched
            // emails are discarded and false is returned.
            isYieldNeeded = true;
        }
        return isYieldNeeded;
    }

    /**
     * The copy leaves mProps untouched, so its real truncation size is still available to
     * readSmallEmail.
     */
    @Override
    public EasSyncResponse sync(EasSyncRequest request) throws EasException
    {
        // Set the truncation size to zero
        return syncWithOptions(request, mProps.copy().setTruncationSize(0));
    }

    /**
     * Reads emails up to the configured truncation size completely, and
     * asks for a truncated body for larger ones.
     *
     * @param response Email SyncResponse
     * @throws EasException
     */
    private EasSyncResponse readSmallEmail(EasSyncRequest request, EasSyncResponse response,
            SyncProperties props) throws EasException
    {
        // This list is changed in place: it is sent to the fetch, cleared, and refilled with the
        // fetched messages.
        List<EmailMessage> newItems = response.getCommands().getNewItems();
        if (!newItems.isEmpty())
        {
            for (EmailMessage emailMessage : newItems)
            {
                // Example with truncation size 5000: a missing size of 12000 requests the first
                // 5000 characters as text; 3000, or exactly 5000, requests the full body in the
                // configured content type.
                if (emailMessage.getMissingBodySize() > props.getTruncationSize())
                {
                    ItemOperationFetch.setEmailBodyTruncation(emailMessage, props.getTruncationSize());
                }
                else
                {
                    ItemOperationFetch.setEmailFullBodyRequest(emailMessage, props.getContentType());
                }
            }
            // The sync key and folder are forwarded because the Sync-command fetch path needs
            // them; the path calculator is null.
            final EasFetchResponse fetchResponse =
                new ItemOperationFetch(mTask, null).fetchItem(
                                                              response.getSyncKey(),
                                                              request.getSyncFolder(),
                                                              newItems);
            // Clearing must come after fetchItem, which still reads these messages to build its
            // request and match replies by server id.
            newItems.clear();
            // The existing sync key is kept unless the fetch reported a new one.
            if (fetchResponse.getSyncKey() != null)
            {
                response.setSyncKey(fetchResponse.getSyncKey());
            }
            response.getCommands().addNewItems(fetchResponse.getEmailMessages());
        }
        // The same response object that was passed in is returned, now holding fetched messages in
        // place of the body-less ones.
        return response;
    }
}
