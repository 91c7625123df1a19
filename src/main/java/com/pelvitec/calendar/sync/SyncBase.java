package com.pelvitec.calendar.sync;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.activesync.InvalidSyncKeyException;
import com.pelvitec.activesync.SyncException;
import com.pelvitec.eas.model.SyncChanges;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.protocol.parser.Parser;
import com.pelvitec.eas.wbxml.CaptureBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

/**
 * Base of the per-class sync parsers (calendar, contacts, email): reads a Sync response, hands the
 * commands and the responses of its collection to the subclass, and writes the local changes of a
 * request through it.
 */
public abstract class SyncBase extends Parser {

    /** The last response asked for more but kept the old sync key. */
    private boolean looping;

    /**
     * The tags the client supports for this class, sent when a sync key is held. Null sends none.
     */
    public int[] getTagTable() {
        return null;
    }

    /** Reads the children of a Commands element into changes. */
    public abstract void readCommands(SyncChanges changes) throws IOException;

    /** Reads the children of a Responses element into the response. */
    public abstract void readResponse(SyncResponse response) throws IOException;

    /** Writes the Commands element of a request for the local changes. */
    public abstract void writeRequest(CaptureBuffer output, SyncChanges changes) throws IOException;

    /**
     * Reads a Sync response: the sync key, the server's commands and the responses to the local
     * changes of its collection.
     *
     * @return true when the server has more to send (MoreAvailable)
     */
    public boolean parseResponse(SyncResponse response, InputStream in)
            throws IOException, ParseException, ActiveSyncException {
        boolean moreAvailable = false;
        boolean newSyncKey = false;
        int status = 1;
        looping = false;

        setInput(in);
        if (nextTag(0) != 5) {
            throw new IOException("Sync response expected, found tag " + tag);
        }
        while (nextTag(0) != 3) {
            if (tag != 28) {
                skipTag();
                continue;
            }
            while (nextTag(28) != 3) {
                if (tag != 15) {
                    skipTag();
                    continue;
                }
                while (nextTag(15) != 3) {
                    switch (tag) {
                    case 11:
                        String syncKey = getValue();
                        if (!syncKey.equals(response.getValue())) {
                            newSyncKey = true;
                        }
                        response.setValue(syncKey);
                        break;
                    case 18:
                        response.getCollection().setFolderId(getValue());
                        break;
                    case 14:
                        status = getValueInt();
                        break;
                    case 20:
                        moreAvailable = true;
                        break;
                    case 22:
                        readCommands(response.getCollection());
                        break;
                    case 6:
                        readResponse(response);
                        break;
                    default:
                        skipTag();
                        break;
                    }
                }
            }
        }

        // Status 3: the server doesn't know the sync key.
        if (status == 3) {
            throw new InvalidSyncKeyException(status);
        } else if (status != 1) {
            throw new SyncException(status, "Sync status error: " + status);
        }
        // More to come under the same key would ask for the same page again.
        looping = moreAvailable && !newSyncKey;
        return moreAvailable;
    }

    /**
     * True when the last response announced more data without moving the sync key on.
     */
    public boolean hasMoreChanges() {
        return looping;
    }
}
