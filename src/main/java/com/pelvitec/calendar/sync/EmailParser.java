package com.pelvitec.calendar.sync;

import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.codec.CalendarUtilities;
import com.pelvitec.codec.IoUtils;
import com.pelvitec.codec.SyncDates;
import com.pelvitec.eas.calendar.AppointmentType;
import com.pelvitec.eas.calendar.EventRecurrence;
import com.pelvitec.eas.model.Attachment;
import com.pelvitec.eas.model.EmailAddress;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.protocol.parser.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.apache.james.mime4j.parser.MimeEntityConfig;
import org.apache.james.mime4j.parser.MimeStreamParser;

/**
 * Reads one email item from the tag stream of the parser it is given (a Sync command, a Sync
 * fetch response or an ItemOperations fetch) into an EmailMessage. MIME content goes through
 * MessageBodyHandler, which saves inline parts in the files the CacheFileProvider names. Unknown
 * tags are skipped whole, so the stream stays aligned for the next item.
 */
public class EmailParser {
    private static final int MIME_MAX_LINE_LEN = 65536;

    private final Parser parser;
    private final CacheFileProvider fileStore;

    public EmailParser(Parser parser, CacheFileProvider fileStore) {
        this.parser = parser;
        this.fileStore = fileStore;
    }

    /**
     * Reads the children of the item up to the end of itemTag. The parent id is that of the
     * collection id tag, when the item has one.
     */
    public EmailMessage parse(int itemTag) throws IOException {
        EmailMessage msg = new EmailMessage();
        while (parser.nextTag(itemTag) != 3) {
            switch (parser.tag) {
            case 13:
                msg.setServerId(parser.getValue());
                break;
            case 18:
                msg.setParentId(parser.getValue());
                break;
            case 29:
            case 1291:
                parseData(msg, parser.tag);
                break;
            default:
                parser.skipTag();
                break;
            }
        }
        return msg;
    }

    private void parseData(EmailMessage msg, int dataTag) throws IOException {
        ArrayList attachments = new ArrayList();
        boolean mime = false;
        int mimeTruncated = 0;

        while (parser.nextTag(dataTag) != 3) {
            switch (parser.tag) {
            case 134:
            case 1102:
                parseAttachments(attachments, parser.tag);
                break;
            case 1098:
                parseBody(msg);
                break;
            case 140:
                msg.setBody(parser.getValue());
                break;
            case 141:
            case 184:
                msg.setExpectedBodySize(parser.getValueInt());
                break;
            case 143:
                msg.setDate(SyncDates.parseDate(parser.getValue()));
                break;
            case 146:
                msg.setIntValue(parser.getValueInt());
                break;
            case 147:
                addMessageClass(msg, parser.getValue());
                break;
            case 148:
                msg.setSubject(parser.getValue());
                break;
            case 149:
                // The server's read state; the read flag of the message tells the body type.
                msg.setWbxmlEnabled(Boolean.valueOf(parser.getValueInt() == 1));
                break;
            case 150:
                msg.setTo(EmailAddress.parseList(parser.getValue()));
                break;
            case 151:
                msg.setCc(EmailAddress.parseList(parser.getValue()));
                break;
            case 152:
                // Only the first From address is kept.
                EmailAddress[] from = EmailAddress.parseList(parser.getValue());
                if (from != null && from.length > 0) {
                    msg.setFrom(from[0]);
                }
                break;
            case 153:
                msg.setReplyTo(EmailAddress.parseList(parser.getValue()));
                break;
            case 162:
                parseMeetingRequest(msg);
                break;
            case 183:
                mimeTruncated = parser.getValueInt();
                break;
            case 182:
                mime = true;
                InputStream value = parser.getStream();
                if (value != null) {
                    parseMime(msg, value, attachments, mimeTruncated);
                }
                break;
            case 186:
                msg.setFlagged(parseFlag());
                break;
            default:
                parser.skipTag();
                break;
            }
        }

        // What the server holds beyond the text received: none for whole MIME content.
        int expected = msg.getExpectedBodySize();
        int missing = 0;
        if (mime) {
            if (mimeTruncated == 1) {
                missing = expected - msg.getBody().length();
            }
        } else if (expected > 0) {
            missing = expected - msg.getBody().length();
        }
        if (missing > 0) {
            msg.setMissingBodySize(missing);
        }
        if (!attachments.isEmpty()) {
            msg.setAttachments(attachments);
        }
    }

    /**
     * Feeds the MIME content to MessageBodyHandler; a failed parse is logged and what is left of
     * the content is drained, so the tag stream resumes after it.
     */
    private void parseMime(EmailMessage msg, InputStream value, ArrayList attachments, int mimeTruncated) {
        MimeEntityConfig config = new MimeEntityConfig();
        config.setMaxLineLen(MIME_MAX_LINE_LEN);
        MimeStreamParser mimeParser = new MimeStreamParser(config);
        mimeParser.setContentHandler(new MessageBodyHandler(msg, attachments, mimeTruncated, fileStore));
        try {
            mimeParser.parse(value);
        } catch (Exception e) {
            LoggerRegistry.getDefaultLogger().error("EmailParser", "MIME parse failed", e);
            mimeParser.stop();
        } finally {
            try {
                IoUtils.skipInputStream(value);
            } catch (IOException ignored) {
            }
        }
    }

    private void addMessageClass(EmailMessage msg, String messageClass) {
        if ("IPM.Schedule.Meeting.Request".equals(messageClass)) {
            msg.addFlags(1);
        } else if ("IPM.Schedule.Meeting.Canceled".equals(messageClass)) {
            msg.addFlags(2);
        } else if ("IPM.Schedule.Meeting.Resp.Pos".equals(messageClass)) {
            msg.addFlags(128);
        } else if ("IPM.Schedule.Meeting.Resp.Neg".equals(messageClass)) {
            msg.addFlags(256);
        } else if ("IPM.Schedule.Meeting.Resp.Tent".equals(messageClass)) {
            msg.addFlags(512);
        }
    }

    /**
     * Body of protocol 12: type 2 is HTML; a truncated body records the size still on the server.
     */
    private void parseBody(EmailMessage msg) throws IOException {
        String body = "";
        int estimated = 0;
        boolean truncated = false;
        while (parser.nextTag(1098) != 3) {
            switch (parser.tag) {
            case 1094:
                if ("2".equals(parser.getValue())) {
                    msg.setRead(true);
                }
                break;
            case 1099:
                body = parser.getValue();
                break;
            case 1100:
                estimated = parser.getValueInt();
                break;
            case 1101:
                truncated = !"0".equals(parser.getValue());
                break;
            default:
                parser.skipTag();
                break;
            }
        }
        msg.setBody(body);
        if (truncated && estimated > body.length()) {
            msg.setMissingBodySize(estimated - body.length());
        }
    }

    private void parseAttachments(ArrayList attachments, int listTag) throws IOException {
        while (parser.nextTag(listTag) != 3) {
            if (parser.tag == 133 || parser.tag == 1103) {
                Attachment att = parseAttachment(parser.tag);
                if (att != null) {
                    attachments.add(att);
                }
            } else {
                parser.skipTag();
            }
        }
    }

    /**
     * An attachment needs a name, a size and a location (the reference it is downloaded by).
     */
    private Attachment parseAttachment(int attTag) throws IOException {
        Attachment att = new Attachment();
        String size = null;
        while (parser.nextTag(attTag) != 3) {
            switch (parser.tag) {
            case 144:
            case 1104:
                att.setFileName(parser.getValue());
                break;
            case 136:
            case 1100:
                size = parser.getValue();
                break;
            case 135:
            case 1105:
                att.setContentLocation(parser.getValue());
                break;
            case 138:
            case 1106:
                att.method = parser.getValueInt();
                break;
            case 1107:
                att.setUniqueId(parser.getValue());
                break;
            default:
                parser.skipTag();
                break;
            }
        }
        if (att.fileName == null || size == null || att.contentLocation == null) {
            return null;
        }
        att.setSize(Long.parseLong(size.trim()));
        att.setContentType(mimeTypeOf(att.fileName));
        return att;
    }

    /**
     * "Report.PDF" gives "application/pdf"; a name without an extension gives
     * "application/octet-stream".
     */
    private static String mimeTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot > 0 && dot < fileName.length() - 1) {
            return "application/" + fileName.substring(dot + 1).toLowerCase();
        }
        return "application/octet-stream";
    }

    /**
     * True when the flag status is 2 (flagged).
     */
    private boolean parseFlag() throws IOException {
        boolean flagged = false;
        while (parser.nextTag(186) != 3) {
            if (parser.tag == 187) {
                flagged = parser.getValueInt() == 2;
            } else {
                parser.skipTag();
            }
        }
        return flagged;
    }

    /**
     * The meeting of a meeting message: the organizer is kept as the recurrence rule and the
     * global object id as the recurrence name, where EmailSync reads them; the recurrence id is
     * the until date.
     */
    private void parseMeetingRequest(EmailMessage msg) throws IOException {
        EventRecurrence meeting = new EventRecurrence();
        while (parser.nextTag(162) != 3) {
            switch (parser.tag) {
            case 154:
                meeting.setAllDayEvent(Integer.valueOf(parser.getValueInt()));
                break;
            case 157:
                meeting.setLastModified(Long.valueOf(SyncDates.parseDate(parser.getValue())));
                break;
            case 158:
                meeting.setEndTime(Long.valueOf(SyncDates.parseDate(parser.getValue())));
                break;
            case 159:
                meeting.setAppointmentType(AppointmentType.fromId(Integer.valueOf(parser.getValueInt())));
                break;
            case 160:
                meeting.setBusyStatus(Integer.valueOf(parser.getValueInt()));
                break;
            case 161:
                meeting.setLocation(parser.getValue());
                break;
            case 163:
                meeting.setRecurrenceRule(parser.getValue());
                break;
            case 164:
                meeting.setUntil(new Date(SyncDates.parseDate(parser.getValue())));
                break;
            case 165:
                meeting.setReminder(Integer.valueOf(parser.getValueInt()));
                break;
            case 166:
                meeting.setResponseRequested(Integer.valueOf(parser.getValueInt()));
                break;
            case 167:
                parseRecurrences(meeting);
                break;
            case 177:
                meeting.setStartTime(Long.valueOf(SyncDates.parseDate(parser.getValue())));
                break;
            case 178:
                meeting.setSensitivity(Integer.valueOf(parser.getValueInt()));
                break;
            case 179:
                meeting.setTimeZone(CalendarUtilities.parseTimeZone(parser.getValue()));
                break;
            case 180:
                meeting.setRecurrenceName(parser.getValue());
                break;
            default:
                parser.skipTag();
                break;
            }
        }
        meeting.setSubject(msg.getSubject());
        msg.setFolder(meeting);
    }

    private void parseRecurrences(EventRecurrence meeting) throws IOException {
        while (parser.nextTag(167) != 3) {
            if (parser.tag != 168) {
                parser.skipTag();
                continue;
            }
            // -1 marks a field the server did not send.
            int type = -1, occurrences = -1, interval = -1;
            int dayOfWeek = -1, dayOfMonth = -1, weekOfMonth = -1, monthOfYear = -1;
            String until = null;
            while (parser.nextTag(168) != 3) {
                switch (parser.tag) {
                case 169:
                    type = parser.getValueInt();
                    break;
                case 170:
                    until = parser.getValue();
                    break;
                case 171:
                    occurrences = parser.getValueInt();
                    break;
                case 172:
                    interval = parser.getValueInt();
                    break;
                case 173:
                    dayOfWeek = parser.getValueInt();
                    break;
                case 174:
                    dayOfMonth = parser.getValueInt();
                    break;
                case 175:
                    weekOfMonth = parser.getValueInt();
                    break;
                case 176:
                    monthOfYear = parser.getValueInt();
                    break;
                default:
                    parser.skipTag();
                    break;
                }
            }
            meeting.setRecurrence(CalendarUtilities.formatRecurrence(type, occurrences, interval, dayOfWeek,
                    dayOfMonth, weekOfMonth, monthOfYear, until));
        }
    }
}
