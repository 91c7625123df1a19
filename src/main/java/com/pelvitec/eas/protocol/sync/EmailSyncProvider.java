/*
 * Reads and writes the email part of a sync exchange. commandsParser walks the commands container
 * with an EmailParser that reads tags through this provider itself. Each child becomes a new,
 * updated or deleted message on the ExchangeSyncContent, tagged with the collection id as parent.
 * sendLocalChanges writes the other direction into a CaptureBuffer: deletions first, then read and
 * favorite changes for messages that are not also deleted. formatDateTime and appendTwo build the
 * GMT timestamps the favorite flag needs.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.model.SyncItem;
import com.pelvitec.eas.wbxml.CaptureBuffer;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class EmailSyncProvider extends AbstractSyncProvider<EmailMessage> {

    public final static String TAG = "EmailSyncProvider";
    /**
     * May be null; it is only handed to the EmailParser created for incoming commands.
     */
    private final IMimeAttachmentPathCalculator mAttachmentPathCalculator; 
    
    
    public EmailSyncProvider() {
        this(null);
    }

    public EmailSyncProvider(IMimeAttachmentPathCalculator attPathCalculator) {
        this.mAttachmentPathCalculator = attPathCalculator;
    }

    @Override
    public void commandsParser(ExchangeSyncContent serverContent) throws EasException,
            IOException, ParseException {
        String parentId = serverContent.getCollectionId();
        // The provider passes itself as the Parser, so EmailParser advances this provider's own
        // tag cursor.
        EmailParser ep = new EmailParser(this, mAttachmentPathCalculator);
        while (nextTag(22) != 3) {
            switch (tag) {
            case 7:
                serverContent.addNewItem(ep.readEmail(tag, parentId));
                break;
            case 8:
                serverContent.addUpdate(ep.readEmail(tag, parentId));
                break;
            case 9:
            case 33:
                // Both delete tags are read as full emails, so each deleted item carries its
                // server id.
                serverContent.addDeleted(ep.readEmail(tag, parentId));
                break;
            case 10:
            case 1286:
                ep.readEmail(tag, parentId); // parsed only for its side effects, the result is not kept
                break;
            default:
                LoggerRegistry.getDefaultLogger().v(TAG, "skipped command " + tag);
                skipTag();
            }
        }
    }
    
    /**
     * Pads values 0 to 9 with a leading zero, so 7 becomes "07".
     */
    private StringBuilder appendTwo(StringBuilder sb, int num) {
        if (num < 10) {
            sb.append('0');
        }
        return sb.append(num);
    }

    public String formatDateTime(Calendar calendar) {
        StringBuilder sb = new StringBuilder(24);
        sb.append(calendar.get(Calendar.YEAR));
        sb.append('-');
        // Calendar months start at zero, so one is added.
        appendTwo(sb, calendar.get(Calendar.MONTH) + 1);
        sb.append('-');
        appendTwo(sb, calendar.get(Calendar.DAY_OF_MONTH));
        sb.append('T');
        appendTwo(sb, calendar.get(Calendar.HOUR_OF_DAY));
        sb.append(':');
        appendTwo(sb, calendar.get(Calendar.MINUTE));
        sb.append(':');
        appendTwo(sb, calendar.get(Calendar.SECOND));
        // Milliseconds are always written as zero and the Z suffix is fixed, so the calendar must
        // already be in GMT, as sendLocalChanges provides.
        sb.append(".000Z");
        return sb.toString();
    }

    @Override
    public void sendLocalChanges(CaptureBuffer s, ExchangeSyncContent<EmailMessage> localChanges)
    		throws IOException {
        
        // Every entry below is written inside this single 22 element, which the final end call
        // closes.
        s.start(22);
        // Delete removed messages
        for (SyncItem item: localChanges.getDeleted()) {
        	// Items from getDeleted are cast to EmailMessage; any other SyncItem type would throw
        	// ClassCastException.
        	EmailMessage ds = (EmailMessage) item; 
            String serverId = ds.getServerId();
            if (serverId != null) {
                // Each deletion is a 9 element holding only the server id; items without one are
                // logged and left out.
                s.start(9).data(13, serverId).end();
            } else {
                LoggerRegistry.getDefaultLogger().e(TAG, "DELETE: ServerId is null for item "+ds);
            }
        }

        // Send our changes up to the server
        for (EmailMessage ch: localChanges.getChanged()) {
            // Skip messages that are also deleted
            if (localChanges.isInDeleted(ch))
                continue;

            // Start changes tag if either read or favorite have changed
            if (ch.isReadChanged() || ch.isFavoriteChanged()) {
                String serverId = ch.getServerId();
                if (serverId != null) {
                    // Opens 8 with the server id and a nested 29; the two end calls after the flag
                    // data close them.
                    s.start(8).data(13, serverId).start(
                            29);
                } else {
                    LoggerRegistry.getDefaultLogger().e(TAG, "CHANGE: ServerId is null for item "+ch);
                    // The loop skips to the next item before anything is written, so no element is
                    // left open.
                    continue;
                }
                if (ch.isReadChanged())
                    s.data(149, ch.isReadFlag() ? "1" : "0");
                // When the favorite is cleared, only tag 186 is written, without the 187 value,
                // which flagParser reads back as false.
                if (ch.isFavoriteChanged()) {
                    if (ch.isFavorite()) {
                        // The value 2 is what flagParser reads back as true.
                        s.start(186).data(187, "2");
                        s.data(189, "FollowUp");
                        long now = System.currentTimeMillis();
                        Calendar calendar = GregorianCalendar.getInstance(TimeZone
                                .getTimeZone("GMT"));
                        calendar.setTimeInMillis(now);
                        String utc = formatDateTime(calendar);
                        s.data(606, utc).data(607, utc);
                        // Seven days in milliseconds: 24*60*60*1000*7 = 604,800,000, which still
                        // fits in an int.
                        long duration = 24 * 60 * 60 * 1000 * 7;
                        calendar.setTimeInMillis(now + duration);
                        utc = formatDateTime(calendar);
                        s.data(588, utc).data(589, utc);
                        s.end();
                    } else
                        s.tag(186);
                }
                s.end().end();
            }
        }
        s.end();
    }
    

    /**
     * Reads the 10 and 1286 children of tag 6 and discards the resulting emails; each read uses a
     * new EmailParser without an attachment path calculator.
     */
    @Override
    @Deprecated
    public void responsesParser(EasSyncResponse<EmailMessage> syncResponse) throws EasException, IOException, ParseException {
        while (nextTag(6) != 3) {
            switch (tag) {
            case 10:
            case 1286:
                new EmailParser(this).readEmail(tag);
                break;
            default:
                skipTag();
            }
        }
    }

}
