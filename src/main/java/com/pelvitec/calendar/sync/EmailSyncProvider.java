package com.pelvitec.calendar.sync;

import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.model.PropertyItem;
import com.pelvitec.eas.model.PropertyNode;
import com.pelvitec.eas.model.SimplePropertyNode;
import com.pelvitec.eas.model.SyncChanges;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncResponses;
import com.pelvitec.eas.wbxml.CaptureBuffer;

import java.io.IOException;

/**
 * Reads and writes email items for a Sync exchange. Server adds, changes and deletes become
 * EmailMessage items of the collection, read by EmailParser; the cache file provider of the task
 * receives the inline parts of MIME content. Local changes are deletes and read-state changes;
 * new mail goes out through SendMail, not through Sync.
 */
public class EmailSyncProvider extends SyncBase {

    private final CacheFileProvider fileStore;

    public EmailSyncProvider(CacheFileProvider fileStore) {
        this.fileStore = fileStore;
    }

    @Override
    public void readCommands(SyncChanges changes) throws IOException {
        EmailParser parser = new EmailParser(this, fileStore);
        while (nextTag(22) != 3) {
            switch (tag) {
            case 7:
                changes.addNewItem(readItem(parser, changes));
                break;
            case 8:
                changes.addUpdatedItem(readItem(parser, changes));
                break;
            case 9:
            case 33:
                changes.addDeletedItem(readItem(parser, changes));
                break;
            default:
                skipTag();
                break;
            }
        }
    }

    /**
     * The folder id is the parent of an item that names none.
     */
    private EmailMessage readItem(EmailParser parser, SyncChanges changes) throws IOException {
        EmailMessage msg = parser.parse(tag);
        if (msg.getParentId() == null) {
            msg.setParentId(changes.getFolderId());
        }
        return msg;
    }

    /**
     * Results of the local changes: a change or delete that failed comes back with its status.
     */
    @Override
    public void readResponse(SyncResponse result) throws IOException {
        SyncResponses response = result.getChanges();
        while (nextTag(6) != 3) {
            if (tag == 8) {
                SimplePropertyNode change = new SimplePropertyNode();
                readStatus(change, 8);
                response.addChange(change);
            } else if (tag == 9) {
                PropertyNode deletion = new PropertyNode();
                readStatus(deletion, 9);
                response.addDeletion(deletion);
            } else {
                skipTag();
            }
        }
    }

    private void readStatus(PropertyNode node, int entryTag) throws IOException {
        while (nextTag(entryTag) != 3) {
            switch (tag) {
            case 13:
                node.setServerId(getValue());
                break;
            case 14:
                node.setStatus(Integer.valueOf(getValueInt()));
                break;
            default:
                skipTag();
                break;
            }
        }
    }

    /**
     * Writes the deletes, then the read state of the changed messages. Items without a server id
     * are logged and left out; a message both changed and deleted is only deleted.
     */
    @Override
    public void writeRequest(CaptureBuffer output, SyncChanges changes) throws IOException {
        output.startTag(22);

        for (PropertyItem item : changes.getDeletedItems()) {
            String serverId = item.getServerId();
            if (serverId != null) {
                output.startTag(9).writeTag(13, serverId).endTag();
            } else {
                LoggerRegistry.getDefaultLogger().error("EmailSyncProvider", "DELETE: ServerId is null for item " + item);
            }
        }

        for (PropertyItem item : changes.getUpdatedItems()) {
            String serverId = item.getServerId();
            if (serverId != null) {
                if (changes.containsDeletedItem(item)) {
                    continue;
                }
                EmailMessage msg = (EmailMessage) item;
                output.startTag(8).writeTag(13, serverId).startTag(29)
                        .writeTag(149, msg.isRead() ? "1" : "0")
                        .endTag().endTag();
            } else {
                LoggerRegistry.getDefaultLogger().error("EmailSyncProvider", "CHANGE: ServerId is null for item " + item);
            }
        }

        output.endTag();
    }
}
