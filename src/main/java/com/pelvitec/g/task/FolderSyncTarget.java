package com.pelvitec.g.task;

import com.pelvitec.activesync.ActiveSyncException;
import com.pelvitec.activesync.InvalidSyncKeyException;
import com.pelvitec.activesync.SyncException;
import com.pelvitec.activesync.http.Response;
import com.pelvitec.calendar.sync.DefaultSyncTarget;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.model.CollectionContext;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.SyncChanges;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.protocol.parser.Parser;
import com.pelvitec.eas.wbxml.CaptureBuffer;

import java.io.IOException;
import java.io.InputStream;

/**
 * The folderless sync of SyncTask: one FolderSync command from the context's hierarchy sync key.
 * The response holds the new key, and the folders the server added, changed and deleted as its
 * collection's new, updated and deleted items.
 */
public class FolderSyncTarget extends DefaultSyncTarget {

    public FolderSyncTarget(SyncTask account) {
        super(account);
    }

    @Override
    public SyncResponse sync(CollectionContext context) throws ActiveSyncException {
        // No stored key asks for the whole hierarchy.
        String key = context.getSyncKey();
        if (key == null || key.length() == 0) {
            key = "0";
        }
        CaptureBuffer output = new CaptureBuffer();
        try {
            // FolderSync (470) with its SyncKey (466)
            output.startTag(470).writeTag(466, key).endTag().finish();
        } catch (IOException e) {
            throw new ActiveSyncException(EasException.CODE_WBXML_SERIALIZER_IO_EXCEPTION, e);
        }
        account.getLogger().verbose("FolderSyncTarget", "sending FolderSync request, key " + key);
        Response httpResponse = account.sendWbxml("FolderSync", output.copyBytes());
        try {
            account.pause(httpResponse.getStatus());
            return parseResponse(httpResponse.getEntity().getStream(), key);
        } catch (IOException e) {
            throw new ActiveSyncException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
        } finally {
            Response.close(httpResponse);
        }
    }

    private SyncResponse parseResponse(InputStream in, String key) throws IOException, ActiveSyncException {
        Parser parser = new Parser();
        parser.setInput(in);
        if (parser.nextTag(0) != 470) {
            throw new IOException("FolderSync response expected, found tag " + parser.tag);
        }
        SyncResponse response = new SyncResponse();
        response.setSyncKey(key);
        int status = 1;
        while (parser.nextTag(0) != Parser.END) {
            if (parser.tag == 460) {
                status = parser.getValueInt();
            } else if (parser.tag == 466) {
                response.setSyncKey(parser.getValue());
            } else if (parser.tag == 462) {
                readChanges(parser, response.getCollection());
            } else {
                parser.skipTag();
            }
        }
        // Status 9: the server no longer knows the key.
        if (status == 9) {
            throw new InvalidSyncKeyException(status);
        } else if (status != 1) {
            throw new SyncException(EasException.CODE_UNKNOWN_SYNC_STATUS, "FolderSync status error: " + status);
        }
        return response;
    }

    /** Changes (462): Add (463), Delete (464) and Update (465) of folders. */
    private void readChanges(Parser parser, SyncChanges changes) throws IOException {
        while (parser.nextTag(462) != Parser.END) {
            int tag = parser.tag;
            if (tag == 463) {
                changes.addNewItem(readFolder(parser, 463));
            } else if (tag == 464) {
                changes.addDeletedItem(readFolder(parser, 464));
            } else if (tag == 465) {
                changes.addUpdatedItem(readFolder(parser, 465));
            } else {
                parser.skipTag();
            }
        }
    }

    /** ServerId (456), ParentId (457), DisplayName (455), Type (458). */
    private Folder readFolder(Parser parser, int endTag) throws IOException {
        Folder folder = new Folder();
        while (parser.nextTag(endTag) != Parser.END) {
            if (parser.tag == 456) {
                folder.setServerId(parser.getValue());
            } else if (parser.tag == 457) {
                folder.setParentId(parser.getValue());
            } else if (parser.tag == 455) {
                folder.setName(parser.getValue());
            } else if (parser.tag == 458) {
                folder.setType(parser.getValueInt());
            } else {
                parser.skipTag();
            }
        }
        return folder;
    }
}
