/*
 * Requests full, truncated or ranged email bodies from the server and turns the reply into new
 * EmailMessage objects. fetchItems picks ItemOperations when the device info reports support for
 * it, and a folder Sync otherwise. Both paths encode the request into a CaptureBuffer, send it
 * through the EasTask, pass the reply status to its pause method and parse the reply with this
 * same parser. The static setters prepare the body size, missing body size and read flag that the
 * request writers read. parseFetchResponse matches each parsed item back to the requested one by
 * server id.
 */
package com.pelvitec.calendar.sync;

import com.pelvitec.eas.protocol.parser.Parser;
import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.activesync.SyncException;
import com.pelvitec.eas.request.AbstractEasRequest;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.NamedValues;
import com.pelvitec.eas.wbxml.CaptureBuffer;
import com.pelvitec.activesync.http.Response;
import com.pelvitec.g.task.EasTask;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements fetching of email message data; this can be in the form of a Sync command options
 * block, or an ItemOperation Fetch request
 */
public class MailFetcher extends Parser {
    private EasTask account;
    private CacheFileProvider partFactory;

    public MailFetcher(EasTask acc,CacheFileProvider partFactory) {
        super();
        this.account = acc;
        this.partFactory = partFactory;
    }

    /**
     * Convenience function to configure an EmailMessage for download of a particular type.
     * Clears the missing body size; any type other than BodyType.TEXT sets the flag.
     */
    public static void setBodyType (EmailMessage email, BodyType type) {
        // With the missing size at zero, writeMailboxFetch writes neither a size limit nor a
        // range. The read flag picks body type "2" (set) or "1" (cleared) there.
        email.setMissingBodySize(0);
        email.setRead(type != BodyType.TEXT);
    }

    /**
     * Convenience function called during a request to download a truncated body. The maximum
     * length of the body text is supplied.
     */
    public static void setFetchLimit (EmailMessage email, int max) {
        // A zero body size with a positive missing size makes writeMailboxFetch write max as the
        // size limit inside the body preference block. The cleared read flag selects body type
        // "1".
        email.setBodySize(0);
        email.setMissingBodySize(max);
        email.setRead(false);
    }

    /**
     * Convenience function that sets the start and end of the body range to download.
     */
    public static void setRange (EmailMessage email, int min, int max) {
        // When both values are positive, writeMailboxFetch writes a range string: min 100 and max
        // 499 give "100-499". The read flag is left as it was.
        email.setBodySize(min);
        email.setMissingBodySize(max);
    }

    public NamedValues fetchItem (String syncKey, Folder folder, EmailMessage email) throws ActiveSyncException {
        return fetchItems(syncKey, folder, Collections.singletonList(email));
    }

    public NamedValues fetchItems (String syncKey, Folder folder, List emails) throws ActiveSyncException {
        AbstractEasRequest req = account.getService().getDeviceInfo();
        return req.isItemOperationsSupported() ? fetchItemOperations(emails) :
            syncFetch(syncKey, folder, emails);
    }

    private NamedValues fetchItemOperations (List emails) throws ActiveSyncException {
        // An empty list sends nothing and yields an empty result.
        List result = new LinkedList();
        if (!emails.isEmpty()) {
            Response resp = null;

            try {
                CaptureBuffer buf = new CaptureBuffer();
                buf.start(1285);
                Iterator it = emails.iterator();
                while (it.hasNext()) {
                    EmailMessage email = (EmailMessage) it.next();
                    writeMailboxFetch(buf, email);
                }
                buf.end().done();

                account.getLogger().verbose("ItemOperationFetch", "sending ItemOperations request");
                resp = account.sendWbxml("ItemOperations", buf.copyBytes());
                account.getLogger().verbose("ItemOperationFetch", "response: " + resp);
                account.pause(resp.getStatus());
                parseItemOperations(emails, result, resp.getEntity().getStream());
            } catch (IOException e) {
                throw new ActiveSyncException(10, e);
            } catch (ParseException e) {
                throw new ActiveSyncException(10, e);
            } finally {
                Response.close(resp);
            }
        }
        return new NamedValues(result);
    }

    private NamedValues syncFetch (String syncKey, Folder folder, List emails) throws ActiveSyncException {
        String newSyncKey = null;
        List result = new LinkedList();

        // Without a usable sync key (null or "0"), no request is sent, and both the key and the
        // result come back null.
        if (syncKey == null || "0".equals(syncKey)) {
            return new NamedValues(null, null);
        }

        if (!emails.isEmpty()) {
            Response resp = null;

            try {
                CaptureBuffer buf = new CaptureBuffer();
                // Three nested blocks open here, and the options block opens below. After the
                // options block closes, the final four end calls close the item list and these
                // three blocks.
                buf.start(5).start(28).start(15);

                buf.data(16, folder.getFolderClassName());
                buf.data(11, syncKey);
                buf.data(18, folder.getServerId());
                buf.start(23);

                AbstractEasRequest protocol = account.getService().getDeviceInfo();
                // Options come from the first message only, so its read flag picks the body type
                // for the whole batch.
                EmailMessage firstItem = (EmailMessage) emails.get(0);
                if (protocol.isVersion25()) {
                    // When isVersion25 is true, value 0 goes into tag 25 instead of a body
                    // preference block. The extra pair is written only for a read first item when
                    // isHotmailServer is true.
                    buf.data(25, 0);
                    if (firstItem.isRead() && protocol.isHotmailServer()) {
                        buf.data(34, 2);
                        buf.data(35, 8);
                    }
                } else {
                    // Enter the body preference block.
                    String type = firstItem.isRead() ? "2" : "1";

                    buf.start(1093);
                    buf.data(1094, type);
                    buf.data(1095, 0);
                    buf.end();
                }

                // End options block.
                buf.end();
                buf.start(22);

                Iterator it = emails.iterator();
                while (it.hasNext()) {
                    EmailMessage email = (EmailMessage) it.next();
                    // Each message adds a block holding only its server id, so the options written
                    // above apply to all of them.
                    writeItemBody(buf, email);
                }

                buf.end().end().end().end().done();

                account.getLogger().verbose("ItemOperationFetch", "sending ItemOperations request");
                resp = account.sendWbxml("Sync", buf.copyBytes());
                account.getLogger().verbose("ItemOperationFetch", "response: " + resp);
                account.pause(resp.getStatus());
                // parseSync returns null unless the server sent a sync key different from the one
                // in the request.
                newSyncKey = parseSync(syncKey, folder, emails, result, resp.getEntity().getStream());
            } catch (IOException e) {
                throw new ActiveSyncException(10, e);
            } catch (ParseException e) {
                throw new ActiveSyncException(10, e);
            } finally {
                Response.close(resp);
            }
        }
        return new NamedValues(newSyncKey, result);
    }

    /**
     * Writes one fetch block with the store name, parent id and server id, then an options block.
     * The options hold the body type from the read flag and at most one of a size limit or a byte
     * range. Body size 0 with missing size 5000 writes 5000 inside the preference block; 200 and
     * 999 write "200-999" after that block closes.
     */
    private void writeMailboxFetch (CaptureBuffer buf, EmailMessage email) throws IOException {
        buf.start(1286);

        buf.data(1287, "Mailbox");
        buf.data(18, email.getParentId());
        buf.data(13, email.getServerId());

        // Enter options block.
        buf.start(1288);
        buf.start(1093);
        buf.data(1094, email.isRead() ? "2" : "1");
        int realSize = email.getBodySize();
        int missingSize = email.getMissingBodySize();
        if (missingSize > 0 && realSize <= 0) {
            buf.data(1095, missingSize);
        }
        // End body preference block.
        buf.end();

        if (missingSize > 0 && realSize > 0) {
            buf.data(1289, realSize + "-" + missingSize);
        }
        // End options block.
        buf.end();

        // End fetch block.
        buf.end();
    }

    private void writeItemBody (CaptureBuffer buf, EmailMessage email) throws IOException {
        // The fetch command for the item.
        buf.start(10);
        buf.data(13, email.getServerId());

        // End command block.
        buf.end();
    }

    /**
     * Reads the root element and fails unless it is the given tag.
     */
    private void expectTag(int expected) throws IOException {
        // A mismatch throws an IOException with no message, which the fetch paths wrap with code
        // 10.
        if (nextTag(0) != expected) {
            throw new IOException();
        }
    }

    public void parseItemOperations(List refEmails, List downloads, InputStream is) throws ActiveSyncException, IOException, ParseException {
        setInput(is);
        expectTag(1285);

        // Reading stops when nextTag returns 3. A status other than 1 throws SyncException with
        // code 12 and ends the parse.
        while (nextTag(0) != 3) {
            if (tag == 1293) {
                int status = getValueInt();

                checkStatus(status);
            } else if (tag == 1294) {
                parseFetchResponse(1286, refEmails, downloads);
            } else {
                skipTag();
            }
        }
    }

    public String parseSync(String oldSyncKey, Folder folder, List refEmails, List responses, InputStream is) throws ActiveSyncException, IOException, ParseException {
        String syncKey = null;

        setInput(is);
        expectTag(5);

        while (nextTag(0) != 3) {
            if ((tag == 15) || (tag == 28)) {
                // Container tags: their children are read in the following iterations.
            } else if (tag == 14) {
                int status = getValueInt();

                checkStatus(status);
            } else if (tag == 22) {
                skipTag();
            } else if (tag == 6) {
                parseFetchResponse(10, refEmails, responses);
            } else if (tag == 20) {
                skipTag();
            } else if (tag == 11) {
                // The key is kept only when it differs from oldSyncKey, so an echoed key leaves
                // the result null. If several differing keys appear, the last one wins.
                String newKey = getValue();

                if (!newKey.equals(oldSyncKey))
                    syncKey = newKey;
            } else {
                skipTag();
            }
        }
        return syncKey;
    }

    private void parseFetchResponse(int itemTag, List db, List downloads) throws IOException, ParseException {
        // Tags other than itemTag are skipped. A parsed item whose server id matches no requested
        // message is still added, without a parent id or trimming. With duplicate ids, the first
        // requested match is used.
        while (nextTag(1294) != 3) {
            if (tag != itemTag) {
                skipTag();
            } else {
                EmailMessage res = new EmailParser(this,partFactory).parse(tag);
                EmailMessage email = null;

                // Look for the original among the requested items.
                Iterator it = db.iterator();
                while (it.hasNext()) {
                    EmailMessage item = (EmailMessage) it.next();
                    if (item.getServerId().equals(res.getServerId())) {
                        email = item;
                        break;
                    }
                }

                // Accumulate the attribute values from the original item.
                if (email != null) {
                    res.setParentId(email.getParentId());
                    int bodySize = email.getBodySize();
                    if (bodySize > 0) {
                        truncateBody(res, bodySize);
                    }
                }

                downloads.add(res);
            }
        }
    }

    private void truncateBody (EmailMessage email, int bodySize) {
        if (bodySize > 0) {
            String body = email.getBody();
            // A body no longer than bodySize is kept whole. bodySize 100 with a 250-character body
            // leaves the last 150 characters.
            email.setBody(body.length() > bodySize ? body.substring(bodySize) : body);
        }
    }

    private void checkStatus(int status) throws SyncException {
        if (status != 1) {
            throw new SyncException(12, "ItemOperation status error: " + status);
        }
    }
}
