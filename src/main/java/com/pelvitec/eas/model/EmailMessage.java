/*
 * Holds one email's fields in the inherited property map and turns them into a MIME message.
 * Setters and getters store values under PropertyItem keys, plus the local FLAGGED key, and
 * writeTo reads them back. writeTo emits the headers, then a base64 UTF-8 text body, and when any
 * attachment has content it switches to a multipart body with one part per attachment. Header text
 * goes through an OutputStreamWriter while part payloads go as raw bytes into the same buffered
 * stream, so the writer is flushed before every raw write to keep the output in order.
 * buildQuotedReply turns the stored header fields into a plain-text original-message block.
 */
package com.pelvitec.eas.model;

import com.pelvitec.codec.Base64;
import com.pelvitec.codec.Base64OutputStream;
import com.pelvitec.codec.HeaderEncoder;
import com.pelvitec.codec.IoUtils;
import com.pelvitec.codec.TokenType;
import com.pelvitec.eas.calendar.EventRecurrence;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Contains data about an email message.
 * 
 */
public class EmailMessage extends BooleanPropertyNode {

    /**
     * Indexed by getIntValue() in writeTo to fill the Importance header, so that value must be 0,
     * 1 or 2; anything else throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] PRIORITY_NAMES = new String[] {"low", "normal", "high"};

    public EmailMessage(String serverId) {
        super(serverId);
    }

    public EmailMessage() {
        super();
    }

    public void setFrom(EmailAddress from) {
        setProperty(FROM, from);
    }

    /**
     * Casts whatever is stored under FROM and returns null when unset, which makes writeTo skip
     * the From header and makes buildQuotedReply throw.
     */
    public EmailAddress getFrom() {
        return (EmailAddress) getProperty(FROM);
    }

    /**
     * Arrays are stored by reference, not copied; writeTo skips the To, Cc, Bcc and Reply-To
     * headers when the array is null or empty.
     */
    public void setTo(EmailAddress[] to) {
        setProperty(TO, to);
    }

    public EmailAddress[] getTo() {
        return (EmailAddress[]) getProperty(TO);
    }

    public void setCc(EmailAddress[] cc) {
        setProperty(CC, cc);
    }

    public EmailAddress[] getCc() {
        return (EmailAddress[]) getProperty(CC);
    }

    public void setBcc(EmailAddress[] bcc) {
        setProperty(BCC, bcc);
    }

    public EmailAddress[] getBcc() {
        return (EmailAddress[]) getProperty(BCC);
    }

    public void setReplyTo(EmailAddress[] replyTo) {
        setProperty(REPLY_TO, replyTo);
    }

    public EmailAddress[] getReplyTo() {
        return (EmailAddress[]) getProperty(REPLY_TO);
    }

    public void setAccount(String account) {
        setProperty(ACCOUNT, account);
    }

    /**
     * Stored as a Long of epoch milliseconds; writeTo falls back to the current time when no date
     * is set.
     */
    public void setDate(long date) {
        setProperty(DATE, Long.valueOf(date));
    }

    /**
     * Returns null when no date was set, unlike getBody, which substitutes an empty string.
     */
    public Long getDate() {
        return getLong(DATE);
    }

    public void setSubject(String subject) {
        setProperty(SUBJECT, subject);
    }

    public String getSubject() {
        return getString(SUBJECT);
    }

    /**
     * The recorded size is the UTF-16 char count from String.length, not the UTF-8 byte count
     * writeTo later emits; for example "é" records 1 though it encodes to 2 bytes. A null body
     * stores "" and a size of 0.
     */
    public void setBody(String body) {
        String bodyString = body;
        if (bodyString == null) {
            bodyString = "";
        }
        // Record the body length
        setBodySize(bodyString.length());
        setProperty(BODY, bodyString);
    }

    /**
     * Never returns null, which lets buildBody append quoted text without a null check.
     */
    public String getBody() {
        String bodyString = getString(BODY);
        if (bodyString == null) {
            bodyString = "";
        }

        return bodyString;
    }

    public void setFolder(EventRecurrence folder) {
        setProperty(FOLDER, folder);
    }

    public EventRecurrence getFolder() {
        return (EventRecurrence) getProperty(FOLDER);
    }

    /** The follow-up flag (the Flag element of an email item). */
    private static final Integer FLAGGED = Integer.valueOf(254);

    /**
     * FLAGGED uses key 254, above every key PropertyItem declares (the highest is 253), so it
     * never overwrites an inherited slot; when unset it reads as false.
     */
    public boolean isFlagged() {
        return getBooleanProperty(FLAGGED, false);
    }

    public void setFlagged(boolean flagged) {
        setProperty(FLAGGED, Boolean.valueOf(flagged));
    }

    public boolean isRead() {
        return getBooleanProperty(READ, false);
    }

    public void setRead(boolean read) {
        setProperty(READ, Boolean.valueOf(read));
    }

    /**
     * Overrides SyncItem's field-backed accessors, so the id of an email lives in the property map
     * under MESSAGE_ID and SyncItem's messageId field is bypassed.
     */
    @Override
    public String getMessageId() {
        return getString(MESSAGE_ID);
    }

    @Override
    public void setMessageId(String messageId) {
        setProperty(MESSAGE_ID, messageId);
    }

    /**
     * A bitwise OR keeps the existing bits: with 0b01 stored, addFlags(0b10) stores 0b11. Nothing
     * in this class clears bits.
     */
    public void addFlags(int flags) {
        int current = getFlags();
        setProperty(FLAGS, Integer.valueOf(current | flags));
    }

    public int getFlags() {
        return getIntProperty(FLAGS, 0);
    }

    /**
     * True when any bit of the argument is set; with only 0b01 stored, hasFlag(0b11) is true.
     */
    public boolean hasFlag(int flag) {
        return ((getFlags() & flag) != 0);
    }

    public void setAttachments(List attachments) {
        setProperty(ATTACHMENTS, attachments);
    }

    /**
     * A null argument is ignored. The first add creates a LinkedList and stores it before adding,
     * so later adds append to that same stored list.
     */
    public void addAttachment(Attachment attach) {
        if (attach != null) {
            List attachments = getAttachments();
            if (attachments == null) {
                attachments = new LinkedList();
                setAttachments(attachments);
            }
            attachments.add(attach);
        }
    }

    public SyncItem getOriginalMessage() {
        return (SyncItem) getProperty(ORIGINAL_MESSAGE);
    }

    public void setOriginalMessage(SyncItem message) {
        setProperty(ORIGINAL_MESSAGE, message);
    }

    public List getAttachments() {
        return (List) getProperty(ATTACHMENTS);
    }

    /**
     * Each header is written as a CRLF-terminated "Name: value" line, and the writeHeader helpers
     * drop blank values. The caller's stream is flushed at the end but not closed.
     */
    public void writeTo(OutputStream out) throws IOException {
        BufferedOutputStream bufferedOut = new BufferedOutputStream(out, 1024);
        // The OutputStreamWriter uses the platform default charset for header text; only the body
        // is explicitly UTF-8, and the subject goes through HeaderEncoder.
        Writer writer = new OutputStreamWriter(bufferedOut);

        // Locale.US keeps day and month names in English whatever the default locale is; Z adds
        // the numeric offset of the default time zone, such as +0100.
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        Long date = getDate();
        Date theDate = (date != null) ? new Date(date.longValue()) : new Date();
        writeHeader(writer, "Date", fmt.format(theDate));

        // Only Subject is encoded as well as folded; the address headers are folded only.
        writeWrappedHeader(writer, "Subject", getSubject());
        writeHeader(writer, "Message-ID", getMessageId());
        writeAddressHeader(writer, "From", getFrom());
        writeAddressListHeader(writer, "To", getTo());
        writeAddressListHeader(writer, "Cc", getCc());
        writeAddressListHeader(writer, "Bcc", getBcc());
        writeAddressListHeader(writer, "Reply-To", getReplyTo());

        writeHeader(writer, "MIME-Version", "1.0");
        writeHeader(writer, "Importance", PRIORITY_NAMES[getIntValue()]);

        // Action type 0, which is also the value when none is set, counts as draft or template.
        // buildBody appends the quoted text only for a nonzero action type.
        boolean isDraftOrTemplate = (getActionType() == 0);

        String body = buildBody(isDraftOrTemplate);
        // Attachments with null content are dropped here, so a message whose attachments all lack
        // content goes out as a single text part.
        List attachments = getAttachmentsWithData();
        int numAttachments = attachments.size();
        boolean sendAsAttachments = numAttachments > 0;

        if (!sendAsAttachments) {
            if (body != null) {
                writeTextBody(writer, bufferedOut, body);
            } else {
                writer.write("\r\n"); // end headers
            }
        } else {
            StringBuilder contentType = new StringBuilder(100);
            contentType.append("multipart/");
            // A lone attachment whose method has bit 1 set makes the container
            // multipart/alternative; any other count or method gives multipart/mixed.
            if (numAttachments == 1 && (((Attachment)attachments.get(0)).method & 1) != 0) {
                contentType.append("alternative");
            } else {
                contentType.append("mixed");
            }

            contentType.append("; boundary=\"");
            String boundary = "--_com.android.email_" + System.nanoTime();
            contentType.append(boundary).append('"');
            writeHeader(writer, "Content-Type", contentType.toString());
            // This blank line closes the top-level headers; everything after it is the multipart
            // body.
            writer.write("\r\n"); // end headers

            if (body != null) {
                writeBoundary(writer, boundary, false);
                writeTextBody(writer, bufferedOut, body);
            }

            Iterator attachmentsIt = attachments.iterator();
            // The first pass only sums sizes, so that one transfer encoding can be chosen for
            // every part.
            int totalSize = 0;
            while (attachmentsIt.hasNext()) {
                Attachment attachment = (Attachment) attachmentsIt.next();
                totalSize += attachment.size;
            }
            attachmentsIt = attachments.iterator();
            while (attachmentsIt.hasNext()) {
                Attachment attachment = (Attachment) attachmentsIt.next();
                writeBoundary(writer, boundary, false);
                // base64 only while all attachments together stay under 6 MB
                writePart(writer, bufferedOut, attachment, totalSize < 6291456);
                writer.write("\r\n");
            }
            // The boundary followed by "--" ends the multipart body.
            writeBoundary(writer, boundary, true);
        }

        // Flushing the writer also pushes bufferedOut's 1024-byte buffer into out.
        writer.flush();
        out.flush();
    }

    /**
     * @return a list of attachments that contain data.
     */
    public List getAttachmentsWithData() {
        // Builds a fresh list on each call and leaves the stored list unchanged; it returns an
        // empty list, never null, when no attachments are set.
        List attachments = getAttachments();
        LinkedList attachmentsWithData = new LinkedList();
        if (attachments != null) {
            Iterator attachmentsIt = attachments.iterator();
            while (attachmentsIt.hasNext()) {
                Attachment attachment = (Attachment) attachmentsIt.next();
                if (attachment.getContent() != null) {
                    attachmentsWithData.add(attachment);
                }
            }
        }
        return attachmentsWithData;
    }

    private void writePart(Writer writer, OutputStream outputStream, Attachment att, boolean useBase64) throws IOException {
        // The name parameter goes on a folded continuation line (CRLF then a space).
        // contentLocation supplies the media type here.
        writeHeader(writer, "Content-Type", att.contentLocation + ";\r\n name=\"" + att.fileName + "\"" );
        writeHeader(writer, "Content-Transfer-Encoding", useBase64 ? "base64" : "binary");
        // When bit 1 of method is clear, the part gets an attachment disposition carrying the
        // filename and size; when it is set, no disposition is written and only the Content-ID (if
        // any) identifies the part.
        boolean isPartInline = (att.method & 1) == 0;
        if (isPartInline) {
            writeHeader(writer, "Content-Disposition", "attachment;\r\n filename=\"" + att.fileName + "\";\r\n size=" + Long.toString(att.size));
        }
        writeHeader(writer, "Content-ID", att.uniqueId);

        writer.append("\r\n");
        // The writer must be flushed before raw bytes go to outputStream; otherwise the part
        // headers would still sit in the writer and land after the payload.
        writer.flush();
        if (useBase64) {
            writeAttachmentData(outputStream, att);
        } else {
            IoUtils.copyToInt(att.getContent(), outputStream);
        }
        
        // A CRLF ends the payload, and the flush puts it out before the writer's next boundary
        // text.
        outputStream.write('\r');
        outputStream.write('\n');
        outputStream.flush();
    } 

    private void writeAttachmentData(OutputStream out, Attachment att) throws IOException {
        Base64OutputStream base64Out = new Base64OutputStream(out, 20);

        IoUtils.copyToInt(att.getContent(), base64Out);
        base64Out.close();
    }

    /**
     * Quoted text is appended only when includeQuotedText is false, which writeTo passes for a
     * nonzero action type. Example: body "Thanks" with quoted text "> old" and action type 1 gives
     * "Thanks> old"; no separator is added here.
     */
    private String buildBody(boolean includeQuotedText) {
        String body = getBody();

        // quote text
        if (!includeQuotedText) {
            String quoted = getQuotedText();
            if (quoted != null) {
                body += quoted;
            }
        }

        return body;
    }

    private String getQuotedText() {
        return getString(QUOTED_TEXT);
    }

    /**
     * buildBody appends this text verbatim after the body, so any separating blank lines must
     * already be part of it.
     */
    public void setQuotedText(String quotedText) {
        setProperty(QUOTED_TEXT, quotedText);
    }

    private void writeBoundary(Writer writer, String boundary, boolean isEnd) throws IOException {
        writer.append("--");
        writer.append(boundary);
        if (isEnd) {
            writer.append("--");
        }
        writer.append("\r\n");
    }

    /**
     * A null or empty value writes nothing, not even the header name, so unset optional headers
     * such as Message-ID simply disappear.
     */
    private void writeHeader(Writer writer, String name, String value) throws IOException {
        if (isBlank(value)) {
            return;
        }

        writer.append(name);
        writer.append(": ");
        writer.append(value);
        writer.append("\r\n");
    }

    /**
     * name.length() + 2 counts the "Name: " prefix, for example 9 for "Subject", so encoding and
     * folding know that 9 columns of the first line are already used.
     */
    private void writeWrappedHeader(Writer writer, String name, String value) throws IOException {
        if (isBlank(value)) {
            return;
        }

        writer.append(name);
        writer.append(": ");
        writer.append(encodeHeader(value, name.length() + 2));
        writer.append("\r\n");
    }

    /**
     * Every text body is sent as base64 UTF-8 regardless of its content. The writer is flushed
     * first so that the part headers and the blank line come before the encoded bytes.
     */
    private void writeTextBody(Writer writer, OutputStream outputStream, String body) throws IOException {
        writeHeader(writer, "Content-Type", "text/plain; charset=utf-8");
        writeHeader(writer, "Content-Transfer-Encoding", "base64");
        writer.write("\r\n");

        byte[] bodyBytes = body.getBytes("UTF-8");
        writer.flush();
        outputStream.write(Base64.encode(bodyBytes, 4));
    }

    /**
     * A header is written only for a non-null, non-empty array; EmailAddress.formatAddresses
     * builds the value, which is then folded.
     */
    private void writeAddressListHeader(Writer writer, String name, EmailAddress[] addresses) throws IOException {
        if (addresses != null && addresses.length > 0) {
            writer.append(name);
            writer.append(": ");
            String value = EmailAddress.formatAddresses(addresses);
            writer.append(foldHeaderLine(value, name.length() + 2));
            writer.append("\r\n");
        }
    }

    /**
     * Wraps the single sender in a one-element array so it goes through the same formatting and
     * folding as the list headers.
     */
    private void writeAddressHeader(Writer writer, String name, EmailAddress address) throws IOException {
        if (address != null) {
            writer.append(name);
            writer.append(": ");
            EmailAddress[] tmpArray = new EmailAddress[] {address};
            String value = EmailAddress.formatAddresses(tmpArray);
            writer.append(foldHeaderLine(value, name.length() + 2));
            writer.append("\r\n");
        }
    }

    private boolean isBlank(String str) {
        return (str == null || str.length() == 0);
    }

    /**
     * Breaks at spaces or tabs so that lines stay within 76 columns where possible; offset starts
     * at -currentIndex so the first line counts the header prefix. Example: currentIndex 4 and a
     * 100-char value with spaces at 30, 60 and 90. Reaching 90 gives 94 > 76, so chars 0 to 59 are
     * emitted plus a CRLF and offset becomes 60. The end at 100 is 40 past 60, so the rest, which
     * starts with the space at 60, forms the continuation line.
     */
    private String foldHeaderLine(String str, int currentIndex) {
        int strLen = str.length();
        if (currentIndex + strLen <= 76) {
            return str;
        } else {
            StringBuilder buffer = new StringBuilder(76);
            int offset = -currentIndex;
            // If the value has no space or tab, this returns strLen, the loop is skipped and the
            // whole value comes back as one line, even when it is longer than the limit.
            int index = findWhitespace(str, 0);
            int lastIndex = index;
            while (index != strLen) {
                index = findWhitespace(str, index + 1);
                if (index - offset > 76) {
                    buffer.append(str.substring(Math.max(0, offset), lastIndex));
                    buffer.append("\r\n");
                    offset = lastIndex;
                }
                lastIndex = index;
            }

            buffer.append(str.substring(Math.max(0, offset)));
            return buffer.toString();
        }
    }

    /**
     * HeaderEncoder.encode gets the same column offset, so its output can start mid-line; the
     * encoded text is then folded at its whitespace.
     */
    private String encodeHeader(String value, int currentIndex) {
        return foldHeaderLine(HeaderEncoder.encode(value, TokenType.TEXT_TOKEN, currentIndex), currentIndex);
    }

    /**
     * Returns the index of the first space or tab at or after start, or the string length when
     * there is none; foldHeaderLine uses that length as its end marker.
     */
    private int findWhitespace(String value, int start) {
        int size = value.length();
        for (int i = start; i < size; ++i) {
            char ch = value.charAt(i);
            if (ch == ' ' || ch == '\t') {
                return i;
            }
        }

        return size;
    }

    /**
     * A random UUID string, without angle brackets, which writeTo uses verbatim as the Message-ID
     * value.
     */
    public void setMessageIdGenerated() {
        String uuid = UUID.randomUUID().toString();
        setMessageId(uuid);
    }

    public int getBodySize() {
        return getIntProperty(BODY_SIZE, 0);
    }

    public void setBodySize(int bodySize) {
        setProperty(BODY_SIZE, Integer.valueOf(bodySize));
    }

    public void setExpectedBodySize(int expectedBodySize) {
        setProperty(EXPECTED_BODY_SIZE, Integer.valueOf(expectedBodySize));
    }

    public int getExpectedBodySize() {
        return getIntProperty(EXPECTED_BODY_SIZE, 0);
    }

    /**
     * Sets missing body size.
     * @param missingBodySize - size of the missing body
     */
    public void setMissingBodySize(int missingBodySize) {
        setProperty(MISSING_BODY_SIZE, Integer.valueOf(missingBodySize));
    }

    /**
     * 
     * @return true if we have missing size set
     */
    public boolean hasMissingBodySize() {
        // Tells an explicit 0 apart from a size that was never set; getMissingBodySize returns 0
        // in both cases.
        return getProperty(MISSING_BODY_SIZE) != null;
    }

    /**
     * Gets missing size. For more information see {@link #setMissingBodySize(int)}
     * @return missing size
     */
    public int getMissingBodySize() {
        return getIntProperty(MISSING_BODY_SIZE, 0);
    }

    public void setActionType(int actionType) {
        setProperty(ACTION_TYPE, Integer.valueOf(actionType));
    }

    public int getActionType() {
        return getIntProperty(ACTION_TYPE, 0);
    }

    /**
     * Builds quoted reply.
     * @return quoted reply
     */
    public String buildQuotedReply() {
        // Requires a date and a sender: an unset date makes longValue() throw
        // NullPointerException, and a null From does too. toGMTString renders the time in GMT.
        String date = new Date(getDate().longValue()).toGMTString();
        return buildOriginalMessageHeader(getSubject(), getFrom().getAddress(),
                EmailAddress.formatAddressList(getTo()), EmailAddress.formatAddressList(getCc()), date).toString();
    }

    /**
     * Each present field adds a line that starts with '\n', so a blank line follows the separator.
     * Example with only From "a@b" set: "\n\n-----Original Message-----\n\nFrom: a@b\n\n".
     */
    private static StringBuilder buildOriginalMessageHeader(String subject, String from, String to, String cc, String sent) {
        StringBuilder header = new StringBuilder();
        header.append("\n\n");
        header.append("-----Original Message-----");
        header.append('\n');
        appendHeaderLine(header, "From:", from);
        appendHeaderLine(header, "Sent:", sent);
        appendHeaderLine(header, "To:", to);
        appendHeaderLine(header, "Cc:", cc);
        appendHeaderLine(header, "Subject:", subject);
        header.append('\n').append('\n');
        return header;
    }

    /**
     * A null or empty value drops the whole line, label included.
     */
    private static void appendHeaderLine(StringBuilder sb, String name, String value) {
        if (value != null && value.length() > 0) {
            sb.append('\n').append(name).append(' ').append(value);
        }
    }

    /**
     * A debug summary of selected fields; the body and the recipients are left out, and unset
     * sizes show as 0.
     */
    public String toString() {
        StringBuilder buffer = new StringBuilder("EmailMessage {");
        buffer.append("subject=").append(getSubject()).append(',');
        buffer.append("from=").append(getFrom()).append(',');
        buffer.append("time=").append(getDate()).append(',');
        buffer.append("origMsgId=").append(getOriginalMessage()).append(',');
        buffer.append("bodySize=").append(getBodySize()).append(',');
        buffer.append("missingBodySize=").append(getMissingBodySize()).append(',');
        buffer.append("expectedBodySize=").append(getExpectedBodySize()).append(',');
        buffer.append("actionType=").append(getActionType()).append(',');
        buffer.append("serverId=").append(getServerId()).append(',');
        buffer.append("parentId=").append(getParentId());
        buffer.append('}');
        return buffer.toString();
    }	
}
