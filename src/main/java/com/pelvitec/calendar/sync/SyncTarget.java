/*
 * Runs the request and response loop that syncs one folder collection. Each round builds a WBXML
 * Sync request, posts it through the account, and lets a SyncBase chosen by folder class parse the
 * reply into a SyncResponse. Subclasses hook in through onResponse. State that spans rounds lives
 * in the account's resync and partial flags, the once-only localChangesSent flag and the
 * legacy-mode setting read at construction.
 */
package com.pelvitec.calendar.sync;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.activesync.http.Response;
import com.pelvitec.eas.model.CollectionContext;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.SyncChanges;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.wbxml.CaptureBuffer;
import com.pelvitec.g.task.ItemType;
import com.pelvitec.g.task.SyncTask;

import java.io.IOException;
import java.text.ParseException;

/**
 * Generic sync target that knows how to sync data.
 */
public abstract class SyncTarget {

    protected SyncTask account;

    /**
     * Set after local changes are first written and never cleared, so later rounds and later sync
     * calls on this instance send only options.
     */
    private boolean localChangesSent;

    /**
     * Read once from settings, and also passed to ContactsSyncProvider as its extended flag.
     */
    private boolean legacyMode;

    public SyncTarget(SyncTask account) {
        this.account = account;
        this.legacyMode = account.getService().getSettings().isLegacyMode();
    }

    protected boolean isLegacyMode() {
        return this.legacyMode;
    }

    /**
     * Callback.
     */
    protected boolean onResponse(CollectionContext context, SyncResponse response)
            throws ActiveSyncException {
        // The default keeps one response object across rounds, so parsed pages build up in it
        // until the loop ends.
        return false;
    }

    private SyncResponse createResponse(CollectionContext context, String key) {
        SyncResponse response = new SyncResponse();
        response.setSyncKey(key);
        return response;
    }

    public SyncResponse sync(CollectionContext context) throws ActiveSyncException {
        return syncWithRequest(context, context.getStore());
    }

    /**
     * Repeats build, send and parse while the parser asks for another round. It returns early only
     * when onResponse returns true on the last page. Otherwise it stops when the parser returns
     * false or the round limit is hit.
     */
    protected SyncResponse syncWithRequest(CollectionContext context, SyncProperties request)
            throws ActiveSyncException {

        // Counts consecutive rounds in which the parser still reports pending changes.
        int continueCount = 0;

        // Starts from the context's sync key; hasSyncKey then picks between the first-request path
        // and the later-request path.
        SyncResponse response = createResponse(context, context.getSyncKey());

        SyncOptionsWriter writer = new SyncOptionsWriter(request, isLegacyMode());

        Folder folder = context.getOptions();
        response.getCollection().setFolderId(folder.getServerId());

        // Throws for folder classes other than Email, Calendar and Contacts.
        SyncBase parser = createSyncProvider(folder.getFolderClass());

        boolean cont = true;

        while (cont) {

            // Each round gets a fresh buffer, so nothing from an earlier request is resent.
            CaptureBuffer output = new CaptureBuffer();

            // Construct a request buffer
            try {

                String classTag = folder.getFolderClassName();
                output.startTag(5).startTag(28)
                        .startTag(15).writeTag(16, classTag)
                        .writeTag(11, response.getSyncKey())
                        .writeTag(18, folder.getServerId());

                // Once the folder has a sync key the account flags move through stages. The first
                // request sets resync and the second sets partial, and both send the empty tag 30
                // unless the folder type is 4. Later requests write only options. Local changes go
                // out only on this path; the first request (key 0) carries neither.
                if (response.hasSyncKey()) {
                    if (!account.isResync()) {
                        if (folder.getType() != 4) {
                            output.writeEmptyTag(30);
                        }
                        writer.writeOptions(output, true);
                        account.setResync(true);
                    } else if (!account.isPartial()) {
                        if (folder.getType() != 4) {
                            output.writeEmptyTag(30);
                        }
                        writer.writeOptions(output, false);
                        account.setPartial(true);
                    } else {
                        writer.writeOptions(output, false);
                    }

                    // Send local changes
                    sendLocalChanges(context, parser, output);

                } else {
                    // Send the list of supported tags
                    sendTrackedIds(response, parser, output);
                }

                // Closes tags 15, 28 and 5 in reverse order of opening; finish must complete the
                // buffer before copyBytes.
                output.endTag().endTag().endTag().finish();

            } catch (IOException e) {
                // A failure while building the request is reported as code 11, before anything is
                // sent.
                throw new ActiveSyncException(11, e);
            }

            account.getLogger().info("ContentSyncTarget",
                    "Processing request " + response.getSyncSummary());

            // Longer timeout once a sync key is known
            int timeout = response.hasSyncKey() ? 240 * 1000 : 120 * 1000;

            account.getLogger().verbose("ContentSyncTarget", "sending Sync request");

            // The timeout is in milliseconds: 240000 with a sync key, 120000 on the first request.
            Response httpResponse = account.sendWbxmlWithLimit("Sync", output
                    .copyBytes(), timeout);

            account.getLogger().verbose("ContentSyncTarget", "response: " + httpResponse);

            try {

                account.pause(httpResponse.getStatus());

                // On IOException or ParseException the sync ends with an ActiveSyncException, so no
                // further request is sent.
                cont = parser.parseResponse(response, httpResponse.getEntity().getStream());

                account.getLogger().debug("ContentSyncTarget",
                        "Received server response:\n" + response);

            } catch (IOException e) {
                account.getLogger().debug("ContentSyncTarget", "response parsing failed", e);
                // Both parse failures become code 10; a ParseException is first wrapped in an
                // IOException.
                throw new ActiveSyncException(10, e);

            } catch (ParseException e) {
                account.getLogger().debug("ContentSyncTarget", "response parsing failed", e);
                throw new ActiveSyncException(10, new IOException(e));

            } finally {
                // Runs on success and on both failure paths, so the HTTP response is released
                // before any exception leaves.
                Response.close(httpResponse);
            }

            response.setFirstCollection(context.getCollectionInfo());
            // Set to the negation of the parser's result, so a result of false leaves this true.
            response.setMoreAvailable(!cont);

            // Notify callback
            if (onResponse(context, response)) {
                // NOT last page
                if (cont) {

                    account.getLogger().debug("ContentSyncTarget", "Response cleared");

                    // Reset response for next page
                    response = createResponse(context, response.getSyncKey());
                } else {

                    // It was the last page
                    response.setResyncRequired(true);

                    return response;
                }
            }

            // Stop after more than three consecutive rounds with pending changes
            if (parser.hasMoreChanges()) {
                continueCount++;
                // For example, with pending changes on four rounds in a row the count reaches 4,
                // and the loop stops even if the parser asked for more; a round with none resets
                // the count to 0.
                if (cont && continueCount > 3) {
                    cont = false;
                }
            } else {

                continueCount = 0;
            }
        }
        // Reached when the parser or the round limit ends the loop; either way the result is
        // marked as having more available.
        response.setMoreAvailable(true);

        return response;
    }

    /**
     * Writes the context's SyncChanges into the request at most once per instance, and only when
     * they exist and report changes.
     */
    private void sendLocalChanges(CollectionContext context, SyncBase parser, CaptureBuffer output)
            throws IOException {

        // No changes have been sent, check if there are any local changes
        if (!localChangesSent) {

            SyncChanges changes = context.getCollectionInfo();
            if (changes != null && changes.hasChanges()) {

                account.getLogger().debug("ContentSyncTarget", "Sending local changes");

                parser.writeRequest(output, changes);

                localChangesSent = true;
            }
        }
    }

    /**
     * Used on the first request to list every tag of the parser's table as an empty tag inside tag
     * 32. For contacts that is 50 tags, or 51 in legacy mode. A parser with no table adds nothing.
     */
    private void sendTrackedIds(SyncResponse response, SyncBase parser, CaptureBuffer output)
            throws IOException {

        if (parser.getTagTable() != null) {

            output.startTag(32);

            int[] wanted = parser.getTagTable();

            for (int tag : wanted) {
                output.writeEmptyTag(tag);
            }

            output.endTag();
        }
    }

    private SyncBase createSyncProvider(ItemType type) throws ActiveSyncException {

        SyncBase syncProvider;

        switch (type) {

            case Email:
                syncProvider = new EmailSyncProvider(account.getSyncHandler());
                break;

            case Calendar:
                syncProvider = new CalendarSyncParser(account.getService().getSettings().getCalendarOptions());
                break;

            case Contacts:
                // legacyMode becomes the contacts provider's extended flag, which selects
                // TAGS_EXTENDED and the tag 73 body form.
                syncProvider = new ContactsSyncProvider(legacyMode);
                break;

            default:
                throw new ActiveSyncException(24,
                        "SyncProvider is not implemented");
        }

        return syncProvider;
    }
}
