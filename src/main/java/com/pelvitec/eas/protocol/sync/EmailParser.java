/*
 * Turns a stream of numeric tags, read through a shared Parser, into EmailMessage objects with
 * body text, addresses, flags, attachments, meeting requests and, where present, an embedded MIME
 * message. readEmail is the entry point. It reads child tags until the parser signals the end of
 * the enclosing tag, and hands data containers to addData. addData passes nested containers to the
 * body, attachment, flag, meeting and recurrence helpers, and each helper reads until its own
 * closing tag. All helpers advance the same mParser cursor, so each must read or skip its whole
 * element before returning.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.activesync.logging.Logger2;
import com.pelvitec.eas.protocol.entity.Address;
import com.pelvitec.eas.protocol.entity.Attachment;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.calendar.EasMeetingRequest;
import com.pelvitec.eas.protocol.parser.Parser;
import com.pelvitec.eas.util.CalendarUtilities;
import com.pelvitec.codec.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.james.mime4j.parser.ContentHandler;
import org.apache.james.mime4j.parser.MimeEntityConfig;
import org.apache.james.mime4j.parser.MimeStreamParser;

public class EmailParser {
    private static final String TAG = "EmailParser";

    /**
     * Line length limit given to the mime4j parser config used in parseMimeMessage.
     */
    private static final int MIME_MAX_LINE_LEN = 65536;

    private static Logger2 sLogger = LoggerRegistry.getDefaultLogger();

    /**
     * May be null, since the one-argument constructor passes null; it is only forwarded to
     * MimeContentHandler.
     */
    private final IMimeAttachmentPathCalculator mAttachmentPathCalculator;

    /**
     * Shared tag cursor: after each nextTag call, the helpers read the current tag from
     * mParser.tag.
     */
    private Parser mParser;

    /**
     * Parses timestamps with milliseconds and a literal Z suffix; the constructor sets it to UTC
     * so those strings are read as UTC. SimpleDateFormat keeps internal state, so one EmailParser
     * should be used by one thread at a time.
     */
    private DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    public EmailParser(Parser p, IMimeAttachmentPathCalculator attachmentPathCalculator) {
        mAttachmentPathCalculator = attachmentPathCalculator;
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        mParser = p;
    }

    public EmailParser(Parser p) {
        this(p, null);
    }

    /**
     * Reads one email element that closes with efTag. A server id or parent id tag inside the
     * element overrides the given parentId. Unknown children are logged and skipped so the cursor
     * stays on element boundaries.
     */
    public EmailMessage readEmail(int efTag, String parentId) throws IOException, ParseException {
        EmailMessage msg = new EmailMessage();
        msg.setParentId(parentId);
        while (mParser.nextTag(efTag) != 3) {
            switch (mParser.tag) {
            case 13:
                msg.setServerId(mParser.getValue());
                break;
            case 18:
                msg.setParentId(mParser.getValue());
                break;
            case 29:
            // Both container tags are read the same way; the opening tag is passed on so addData
            // stops at its matching end.
            case 1291:
                addData(msg, mParser.tag);
                break;
            default:
                sLogger.v(TAG, "skipped email tag " + mParser.tag + " from " + msg);
                mParser.skipTag();
            }
        }

        return msg;
    }

    public EmailMessage readEmail(int efTag) throws IOException, ParseException {
        return readEmail(efTag, null);
    }

    private void addData(EmailMessage msg, int enterTag) throws IOException, ParseException {
        ArrayList<Attachment> atts = new ArrayList<Attachment>();

        boolean isMimeContent = false;
        // Set from tag 183. It must arrive before the MIME stream tag 182, because
        // parseMimeMessage receives the value held at that moment.
        int mimeTruncated = 0;
        int mimeReceivedBodySize = 0;

        while (mParser.nextTag(enterTag) != 3) {
            switch (mParser.tag) {
            case 134:
            case 1102:
                attachmentsParser(atts, mParser.tag);
                break;
            case 1098:
                bodyParser(msg);
                break;
            case 140:
                msg.setText(mParser.getValue());
                break;
            case 143:
                msg.setTimeStamp(parseEmailDateTimeToMillis(mParser.getValue()));
                break;
            case 146:
                msg.setImportanceFlag(mParser.getValueInt());
                break;
            case 147:
                String messageClass = mParser.getValue();
                // Each recognised message class adds one flag value and an unknown class changes
                // nothing; a repeated class tag can add several flags.
                if ("IPM.Schedule.Meeting.Request".equals(messageClass)) {
                    msg.addFlag(1);
                } else if ("IPM.Schedule.Meeting.Canceled".equals(messageClass)) {
                    msg.addFlag(2);
                } else if ("IPM.Schedule.Meeting.Resp.Pos".equals(messageClass)) {
                    msg.addFlag(128);
                } else if ("IPM.Schedule.Meeting.Resp.Neg".equals(messageClass)) {
                    msg.addFlag(256);
                } else if ("IPM.Schedule.Meeting.Resp.Tent".equals(messageClass)) {
                    msg.addFlag(512);
                } else if ("IPM.Note.Microsoft.Voicemail.UM.CA".equals(messageClass)
                    || "IPM.Note.Microsoft.Voicemail.UM".equals(messageClass)
                    || "IPM.Note.Microsoft.Voicemail".equals(messageClass)) {
                    msg.setVoicemail(true);
                }
                break;
            case 148:
                msg.setSubject(mParser.getValue());
                break;
            case 149:
                msg.setReadFlag(mParser.getValueInt() == 1);
                break;
            case 150:
                msg.setTo(Address.parse(mParser.getValue()));
                break;
            case 151:
                msg.setCC(Address.parse(mParser.getValue()));
                break;
            case 152:
                Address[] froms = Address.parse(mParser.getValue());
                // Only the first parsed sender is kept, both as display name and as from address;
                // a null or empty result leaves both unset.
                if (froms != null && froms.length > 0) {
                    msg.setDisplayName(froms[0].toFriendly());
                    msg.setFrom(froms[0]);
                }
                break;
            case 153:
                msg.setReplyTo(Address.parse(mParser.getValue()));
                break;

            case 162:
                meetingRequestParser(msg);
                break;
            case 183:
                mimeTruncated = mParser.getValueInt();
                break;
            case 182:
                isMimeContent = true;
                InputStream value = mParser.getStream();
                if (value != null) {
                    // The received size is taken from the text the handler stored, so it counts
                    // characters, not bytes.
                    parseMimeMessage(msg, value, atts, mimeTruncated);
                    String body = msg.getText();
                    if (body != null) {
                        mimeReceivedBodySize = body.length();
                    } else {
                        mimeReceivedBodySize = 0;
                    }
                } else {
                    sLogger.w(TAG, "stream == null. Should not evenr happen!");
                }
                break;

            case 186:
                msg.setFavoriteFlag(flagParser());
                break;
            case 141:
            case 184:
                // Both size tags write the same field, so whichever comes later wins.
                msg.setFullExpectedBodySize(mParser.getValueInt());
                break;

            default:
                sLogger.v(TAG, "skipped email data tag " + mParser.tag);
                mParser.skipTag();
            }
        }

        int missingBodySize = 0;
        int fullExpectedBodySize = msg.getFullExpectedBodySize();

        // Worked example: MIME content with truncation 1, expected 5000 and 3000 characters
        // received gives 2000 missing, and untruncated MIME gives 0. Without MIME, expected 800
        // and a 300-character text gives 500, and no text at all leaves all 800 missing.
        if (isMimeContent) {
            if (mimeTruncated == 1) {
                missingBodySize = fullExpectedBodySize - mimeReceivedBodySize;
            } else {
                missingBodySize = 0;
            }
        } else if (fullExpectedBodySize > 0) {
            String body = msg.getText();
            if (body != null) {
                missingBodySize = fullExpectedBodySize - body.length();
            } else {
                missingBodySize = fullExpectedBodySize;
            }
        }

        // Only positive values are stored, so a zero or negative difference keeps any missing size
        // that bodyParser set earlier.
        if (missingBodySize > 0) {
            msg.setMissingBodySize(missingBodySize);
        }
        // With no complete attachment the message's attachment list is not touched, rather than
        // being set to an empty list.
        if (!atts.isEmpty()) {
            msg.setAttachments(atts);
        }
    }
    
    /**
     * Runs mime4j over the raw MIME stream, with MimeContentHandler filling msg and atts. Returns
     * true only when parsing ends without an exception. Failures are logged and not rethrown, so
     * reading the email continues with the next tag.
     */
    @SuppressWarnings("resource")
    private boolean parseMimeMessage(EmailMessage msg, InputStream value, ArrayList<Attachment> atts, int mimeTruncated) throws IOException {
        
        ContentHandler mimeContentHandler = new MimeContentHandler(msg, atts, mimeTruncated, mAttachmentPathCalculator);
        boolean result = false;

        MimeEntityConfig config = new MimeEntityConfig();
        config.setMaxLineLen(MIME_MAX_LINE_LEN);
        MimeStreamParser parser = new MimeStreamParser(config);
        parser.setContentHandler(mimeContentHandler);
        try {

            sLogger.v(TAG, "MIME parse started");
            parser.parse(value);
            sLogger.v(TAG, "MIME parse completed");
            result = true;
        }
        catch (Exception e) {
            sLogger.e(TAG, "MIME parse failed", e);
            parser.stop();
        }
        finally {
            // Consume whatever is left of the MIME content
            try {
                // The stream is drained after both success and failure, so no MIME bytes are left
                // unread; an IOException while draining is ignored.
                int skipped = IoUtils.skipInputStream(value);
                if (skipped > 0) {
                    sLogger.e(TAG, "skipped " + skipped + " mime  content bytes");
                }
            }
            catch (IOException ignored) {
            }
        }
        return result;
    }

    /**
     * Builds an EasMeetingRequest from the children of tag 162; timestamps are converted through
     * df as UTC.
     */
    private void meetingRequestParser(EmailMessage msg) throws IOException, ParseException {
        EasMeetingRequest meetingRequest = new EasMeetingRequest();
        while (mParser.nextTag(162) != 3) {
            switch (mParser.tag) {
            case 160:
                meetingRequest.setBusyStatus(mParser.getValueInt());
                break;
            case 161:
                meetingRequest.setLocation(mParser.getValue());
                break;
            case 159:
                // The int is boxed before InstanceType.valueOf looks up the matching instance
                // type.
                meetingRequest.setInstanceType(EasMeetingRequest.InstanceType.valueOf(Integer
                        .valueOf(mParser.getValueInt())));
                break;
            case 157:
                meetingRequest.setDtStamp(parseDateTimeToMillis(mParser.getValue()));
                break;
            case 177:
                meetingRequest.setStartTime(parseDateTimeToMillis(mParser.getValue()));
                break;
            case 158:
                meetingRequest.setEndTime(parseDateTimeToMillis(mParser.getValue()));
                break;
            case 163:
                meetingRequest.setOrganizer(mParser.getValue());
                break;

            case 167:
                recurrencesParser(meetingRequest);
                break;
            case 164:
                // Unlike the other times, the recurrence id is stored as a Date instead of
                // milliseconds.
                meetingRequest.setRecurrencId(df.parse(mParser.getValue()));
                break;
            case 165:
                meetingRequest.setReminder(mParser.getValueInt());
                break;
            case 166:
                meetingRequest.setResponseRequested(mParser.getValueInt());
                break;
            case 180:
                meetingRequest.setUid(CalendarUtilities.getUidFromGlobalObjId(mParser.getValue()));
                break;
            case 178:
                meetingRequest.setSensitivity(mParser.getValueInt());
                break;
            case 179:
                meetingRequest
                        .setTimeZone(CalendarUtilities.tziStringToTimeZone(mParser.getValue()));
                break;
            default:
                sLogger.v(TAG, "skipped meeting tag " + mParser.tag);
                mParser.skipTag();
            }
        }
        // The meeting request takes the subject of the email
        if (msg.getSubject() != null) {
            // The subject is copied only if the subject tag came before the meeting tag, because
            // msg is read at this point.
            meetingRequest.setSubject(msg.getSubject());
        }
        msg.setMeetingRequest(meetingRequest);
    }

    /**
     * Reads fixed character positions: year 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15 and
     * second 17-18; anything after position 18 is ignored. A string shorter than 19 characters
     * throws StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
     */
    public static long parseEmailDateTimeToMillis(String date) {
        GregorianCalendar cal =
                new GregorianCalendar(Integer.parseInt(date.substring(0, 4)), // year
                        Integer.parseInt(date.substring(5, 7)) - 1, // month
                        Integer.parseInt(date.substring(8, 10)), // day
                        Integer.parseInt(date.substring(11, 13)), // hour
                        Integer.parseInt(date.substring(14, 16)), // minute
                        Integer.parseInt(date.substring(17, 19))); // second

        // The zone is set before getTimeInMillis computes the instant from the fields, so they
        // count as GMT. The month was reduced by one earlier because Calendar months start at
        // zero.
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        return cal.getTimeInMillis();
    }

    /**
     * Needs the full df pattern, including milliseconds and Z; a shorter string throws
     * ParseException.
     */
    private long parseDateTimeToMillis(String dateTime) throws ParseException {
        Date d = df.parse(dateTime);
        return d.getTime();
    }

    /**
     * Returns true only when the last 187 child carries 2; any other value, or no 187 child, gives
     * false.
     */
    private Boolean flagParser() throws IOException {
        Boolean state = false;
        while (mParser.nextTag(186) != 3) {
            switch (mParser.tag) {
            case 187:
                state = (mParser.getValueInt() == 2);
                break;
            default:
                mParser.skipTag();
            }
        }
        return state;
    }

    private void bodyParser(EmailMessage msg) throws IOException {
        // Starts empty, so setText never receives null from this path, even when there is no data
        // child.
        String body = "";
        int bodyEstimatedSize = 0;
        boolean isTruncated = false;
        while (mParser.nextTag(1098) != 3) {
            switch (mParser.tag) {
            case 1099:
                body = mParser.getValue();
                break;
            case 1094:
                if ("2".equals(mParser.getValue()))
                    msg.setIsHtml(true);
                break;
            case 1100:
                bodyEstimatedSize = mParser.getValueInt();
                break;
            // Only the presence of this tag matters; its content is skipped.
            case 1101:
                isTruncated = true;
                mParser.skipTag();
                break;
            default:
                sLogger.v(TAG, "skipped email body tag " + mParser.tag);
                mParser.skipTag();
            }
        }
        msg.setText(body);
        if (isTruncated) {
            // Example: an estimate of 10000 with 4000 characters received records 6000 missing.
            // Equal sizes, a non-positive estimate or no truncation tag record nothing.
            if (bodyEstimatedSize > 0) {
                if (bodyEstimatedSize != body.length()) {
                    int value = bodyEstimatedSize - body.length();
                    msg.setMissingBodySize(value);
                }
            }
        }
    }

    /**
     * Both container tags hold attachment entries; each entry is read until the tag that opened
     * it.
     */
    private void attachmentsParser(ArrayList<Attachment> atts, int enterTag) throws IOException {
        while (mParser.nextTag(enterTag) != 3) {
            switch (mParser.tag) {
            case 133:
            case 1103:
                attachmentParser(atts, mParser.tag);
                break;
            default:
                sLogger.v(TAG, "skipped attachments tag " + mParser.tag);
                mParser.skipTag();
            }
        }
    }

    private void attachmentParser(ArrayList<Attachment> atts, int enterTag) throws IOException {
        String fileName = null;
        String length = null;
        String location = null;
        String contentId = null;

        while (mParser.nextTag(enterTag) != 3) {
            switch (mParser.tag) {
            case 144:
            case 1104:
                fileName = mParser.getValue();
                break;
            case 136:
            case 1100:
                length = mParser.getValue();
                break;
            case 135:
            case 1105:
                location = mParser.getValue();
                break;
            case 1107:
                contentId = mParser.getValue();
                break;
            default:
                sLogger.v(TAG, "skipped attachment tag " + mParser.tag);
                mParser.skipTag();
            }
        }

        // An entry without name, length or location is dropped silently, while content id may stay
        // null. The length must be a decimal number, or Long.parseLong throws
        // NumberFormatException.
        if (fileName != null && length != null && location != null) {
            Attachment att = new Attachment();
            att.setEncoding("base64");
            att.setSize(Long.parseLong(length));
            att.setFileName(fileName);
            att.setLocation(location);
            att.setMimeType(getMimeTypeFromFileName(fileName));
            att.setContentId(contentId);
            atts.add(att);
        }
    }

    /**
     * Builds the type from the extension: "Report.PDF" gives application/pdf, while "archive",
     * "name." and ".profile" give application/octet-stream.
     */
    public String getMimeTypeFromFileName(String fileName) {
        String type = "application/";
        int lastPoint = fileName.lastIndexOf('.');
        // A dot at index 0 or at the last position does not count as an extension.
        if (lastPoint > 0 && lastPoint < fileName.length() - 1) {
            type += fileName.substring(lastPoint + 1).toLowerCase();
        } else {
            type += "octet-stream";
        }
        return type;
    }

    /**
     * Each recurrence child replaces the one before, so only the last is kept.
     */
    private void recurrencesParser(EasMeetingRequest meetingRequest) throws IOException {
        while (mParser.nextTag(167) != 3) {
            switch (mParser.tag) {
            case 168:
                meetingRequest.setRecurrence(recurrenceParser());
                break;
            default:
                mParser.skipTag();
            }
        }
    }

    private String recurrenceParser() throws IOException {
        // The values -1 and null mark fields the element did not contain, and are passed to
        // rruleFromRecurrence as they are.
        int type = -1, occurrences = -1, interval = -1;
        int dow = -1, dom = -1, wom = -1, moy = -1;
        String until = null;
        while (mParser.nextTag(168) != 3) {
            switch (mParser.tag) {
            case 169:
                type = mParser.getValueInt();
                break;
            case 170:
                until = mParser.getValue();
                break;
            case 171:
                occurrences = mParser.getValueInt();
                break;
            case 172:
                interval = mParser.getValueInt();
                break;
            case 173:
                dow = mParser.getValueInt();
                break;
            case 174:
                dom = mParser.getValueInt();
                break;
            case 175:
                wom = mParser.getValueInt();
                break;
            case 176:
                moy = mParser.getValueInt();
                break;
            default:
                mParser.skipTag();
            }
        }
        return CalendarUtilities.rruleFromRecurrence(type, occurrences, interval, dow, dom, wom,
                moy, until);
    }
}
