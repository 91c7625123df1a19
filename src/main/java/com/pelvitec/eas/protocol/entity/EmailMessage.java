/*
 * Holds a mail message's fields as keyed items in the inherited item store, with typed setters and
 * getters for addresses, subject, body text, flags, body sizes and attachments, and turns that
 * state into a MIME message. writeMIME writes the top-level headers. It then writes either a
 * single base64 UTF-8 text part, or a multipart body with the text part followed by each
 * attachment that has a content stream. The private header, folding and boundary helpers do the
 * actual writing. getMIMEMessageInputStream and getMIMEMessage run writeMIME into a temporary file
 * or a byte array. getReplyHeader and its static helpers build a plain-text "-----Original
 * Message-----" block from the same fields.
 */
package com.pelvitec.eas.protocol.entity;

import com.pelvitec.eas.protocol.entity.calendar.EasCalendarEvent;
import com.pelvitec.eas.protocol.entity.calendar.EasMeetingRequest;
import com.pelvitec.codec.Base64;
import com.pelvitec.codec.Base64OutputStream;
import com.pelvitec.eas.util.EncoderUtil;
import com.pelvitec.codec.IoUtils;
import com.pelvitec.eas.util.TempFile;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class EmailMessage extends EmailBase
								  implements EmailFlags {
    
	/**
	 * Importance header values indexed by getImportanceFlag(): 0 is low, 1 normal, 2 high, so the
	 * flag must be 0, 1 or 2 for writeMIME to index this array.
	 */
	private static final String [] IMPORTANCE = { "low", "normal", "high" };
	
	public EmailMessage(String serverId) {
		super(serverId);		
	}
	
	public EmailMessage() { }
	
	
    /**
     * From holds one Address, while To, Cc, Bcc and Reply-To hold arrays.
     */
    public void setFrom(Address address) { addItem(EMAIL_FROM, address);       }
    public Address  getFrom() { return (Address)getItem(EMAIL_FROM); }

    public void     setTo(Address[] address){ addItem(EMAIL_TO, address); }
    public Address[] getTo(){ return (Address[]) getItem(EMAIL_TO); }
    
    public void     setCC(Address[] value){ addItem(EMAIL_CC, value); }
    public Address[] getCC(){ return (Address[])getItem(EMAIL_CC); }
    
    public void      setBCC(Address[] value){ addItem(EMAIL_BCC, value); }
    public Address[] getBCC(){ return (Address[])getItem(EMAIL_BCC); }
    
    public void      setReplyTo(Address[] value){ addItem(EMAIL_REPLY_TO, value); }
    public Address[] getReplyTo(){ return (Address[])getItem(EMAIL_REPLY_TO); }

    public void         setDisplayName(String friendly) { addItem(EMAIL_DISPLAY_NAME, friendly); }
    public String         getDisplayName() { return getString(EMAIL_DISPLAY_NAME); }

    public void         setTimeStamp(long value) { addItem(EMAIL_TIMESTAMP, value); }
    public Long           getTimeStamp() { return getLong(EMAIL_TIMESTAMP); } 
    
    public void      setSubject(String value) { addItem(EMAIL_SUBJECT, value); }
    public String    getSubject() { return (String)getString(EMAIL_SUBJECT); }
    
    
    /**
     * Null is stored as an empty string, and the existing body size is set to the text's char
     * count, not its UTF-8 byte count: "héllo" records 5 although it encodes to 6 bytes.
     */
    public void         setText(String text) {
    	if (text == null) {
    		text = "";
    	}
    	
    	setExistingBodySize(text.length());
		addItem(EMAIL_TEXT, text);
    }
    /**
     * Never returns null; an unset body reads as an empty string, which lets buildBodyText append
     * to it without a check.
     */
    public String       getText() {
    	String text = (String)getString(EMAIL_TEXT);
    	if (text == null) {
    		text = "";
    	}
    	return text;
    }
    
    public void setMeetingRequest(EasMeetingRequest meetingRequest) { addItem(EMAIL_MEETING_REQUEST, meetingRequest); }
    public EasMeetingRequest getMeetingRequest() { return (EasMeetingRequest)getItem(EMAIL_MEETING_REQUEST); }

    /**
     * Defaults to false when no HTML item has been stored.
     */
    public boolean      isHtml() { return getBoolean(EMAIL_HTML, false); }
    public void         setIsHtml(boolean isHtml) { addItem(EMAIL_HTML, isHtml); }
    
    public String         getClientId() { return getString(EMAIL_LOCAL_ID); }
    public void         setClientId(String id) { addItem(EMAIL_LOCAL_ID, id); }
	
    /**
     * ORs the given bits into the stored mask, so flags only accumulate and none is cleared; with
     * 0b01 stored, addFlag(0b10) stores 0b11.
     */
    public void       addFlag(int flag) {
    	addItem(EMAIL_FLAG, (int) getFlags() | flag);
    }

    public int        getFlags() {
    	return getInt(EMAIL_FLAG, 0);
    }
    
    /**
     * True when any bit of the mask is set, not all of them: with flags 1, hasFlag(3) returns
     * true.
     */
    public boolean    hasFlag(int flag) {
    	return (getFlags() & flag) != 0;
    }
	
	public void setAttachments(List<Attachment> atts) { addItem(EMAIL_ATTACHMENTS, atts); }
	
    /**
     * Null is ignored; when no list is stored yet, a new LinkedList is stored first and the
     * attachment is then appended to it.
     */
    public void addAttachment(Attachment attachment) {
        if (attachment == null) {
        	return ;
        }

        List<Attachment> attachments = getAttachments();

        if (attachments == null) {
            attachments = new LinkedList<Attachment>();
            setAttachments(attachments);
        }

        attachments.add(attachment);
    }
	
	
    public SyncItem getOriginalMessage() {
    	return (SyncItem)getItem(EMAIL_ORIGINAL_MESSAGE_ID);
    }

    public void setOriginalMessage(SyncItem originalMessage) {
    	addItem(EMAIL_ORIGINAL_MESSAGE_ID, originalMessage);
    }
    
    /**
     * Returns null when no list was ever set; getAttachmentsWithData is the null-free form used by
     * writeMIME.
     */
    public List<Attachment>     getAttachments() { return (List<Attachment>)getItem(EMAIL_ATTACHMENTS); }
    /**
     * Streams the generated MIME through a temporary file instead of memory: writeMIME fills the
     * file's output stream, then a stream reading the file back is returned.
     */
    public InputStream getMIMEMessageInputStream() throws IOException {
    	TempFile streamedTempFile = new TempFile();
    	writeMIME(streamedTempFile.getOutputStream());
    	return streamedTempFile.getInputStream();
    }

    /**
     * Builds the whole MIME message in memory; prefer getMIMEMessageInputStream().
     */
    @Deprecated
    public byte[] getMIMEMessage() throws IOException {
    	
    	ByteArrayOutputStream out = new ByteArrayOutputStream();

    	try {
    		writeMIME(out);
    		return out.toByteArray();
    	} finally {
    		if (out != null) {
    			out.close();
    		}
    	}
    }

    /**
     * Write the ascii mime representation of a single message to the output
     * stream
     */
    public void writeMIME(OutputStream out) throws IOException {
        // Header text goes through the writer, while body bytes go straight to this buffered
        // stream; both share it, so helpers flush the writer before writing raw bytes to keep
        // headers ahead of the data.
        OutputStream stream = new BufferedOutputStream(out, 1024);
        Writer writer = new OutputStreamWriter(stream);

        // Ex: Date: Mon, 24 Nov 2003 14:22:01 -0800
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        	
        Long timeStamp = this.getTimeStamp();
        	
        // The timestamp is epoch milliseconds, and without one the current time is used; the US
        // locale keeps day and month names in English.
        String date = dateFormat.format(timeStamp != null ? new Date(timeStamp) : new Date());
        // writeHeader skips null or empty values, so an unset subject or client id produces no
        // header line at all.
        writeHeader(writer, "Date", date);
        writeEncodedHeader(writer, "Subject", getSubject());

        // The client id goes out exactly as stored, for example the UUID from generateClientId(),
        // with no angle brackets added.
        writeHeader(writer, "Message-ID", getClientId());
        
        writeAddressHeader(writer, "From", getFrom());
        writeAddressesHeader(writer, "To", getTo());
        writeAddressesHeader(writer, "Cc", getCC());
        writeAddressesHeader(writer, "Bcc", getBCC());
        writeAddressesHeader(writer, "Reply-To", getReplyTo());

        writeHeader(writer, "MIME-Version", "1.0");
        writeHeader(writer, "Importance", IMPORTANCE[getImportanceFlag()]);

        // Action type 0 keeps the body text as is; any other action type appends the stored
        // original-message header text.
        String text = buildBodyText(getActionType() == 0);

        // Only attachments with a content stream count, so a list that is empty or holds only
        // stream-less entries gives a single-part message.
        List<Attachment> attachments = getAttachmentsWithData();
        int attachmentCount = attachments.size();
        boolean multipart = attachmentCount > 0 ? true : false;
        if (!multipart) {
            if (text != null) {
                writeTextWithHeaders(writer, stream, text);
            } else {
                // Instead of writing out a zero length String just write CRLF
                writer.write("\r\n");
            }
        } else {
            StringBuilder sb = new StringBuilder(100);
            sb.append("multipart/");
            // A lone attachment with bit 1 of mFlags set makes the message multipart/alternative;
            // every other case, including two or more attachments, is multipart/mixed.
            if (attachmentCount == 1) {
                Attachment att = attachments.get(0);
                if ((att.mFlags & 1) != 0) {
                    sb.append("alternative");
                } else {
                    sb.append("mixed");
                }
            } else { // attachmentCount > 1
                sb.append("mixed");
            }
            sb.append("; boundary=\"");
            // nanoTime makes the boundary differ between calls; writeBoundary adds a leading "--",
            // so each delimiter line begins with four dashes.
            String multipartBoundary = "--_com.android.email_" + System.nanoTime();
            sb.append(multipartBoundary).append('"');
            writeHeader(writer, "Content-Type", sb.toString());
            // This blank line ends the top-level headers before the first delimiter.
            writer.write("\r\n");

            // The text part always comes before the attachments.
            if (text != null) {
                // Write the body part first
                writeBoundary(writer, multipartBoundary, false);
                writeTextWithHeaders(writer, stream, text);
            }

            // Attachments are base64-encoded only while the total of their
            // original, unencoded sizes stays below this limit
            final int maximumSmartAttachmentSize = 6 * 1024 * 1024;
            // Sums the declared mSize values, and the base64 choice below applies to all
            // attachments at once: attachments of 4 MiB and 3 MiB total 7 MiB, not below 6 MiB, so
            // both are written as binary.
            int totalSmartAttachmentsSize = 0;
            for (Attachment attachment : attachments) {
                totalSmartAttachmentsSize += (int) attachment.mSize;
            }

            for (Attachment attachment : attachments) {
                writeBoundary(writer, multipartBoundary, false);
                writeOneAttachment(writer, stream, attachment,
                        totalSmartAttachmentsSize < maximumSmartAttachmentSize);
                writer.write("\r\n");
            }

            // The closing delimiter carries the trailing "--" that ends the multipart body.
            writeBoundary(writer, multipartBoundary, true);
        }
        // Flushing the OutputStreamWriter pushes pending header text and the final delimiter
        // through the buffered stream into out.
        writer.flush();
        out.flush();
    }


    /**
     * Builds a new list in the stored order and never returns null; the stored list itself is left
     * unchanged.
     */
    public List<Attachment> getAttachmentsWithData() {
       List<Attachment> attachments = getAttachments();

       LinkedList<Attachment> withData = new LinkedList<Attachment>();

       if(attachments != null) {
          for (Attachment attachment : attachments) {
             if(attachment.getContentStream() != null) {
                withData.add(attachment);
             }
          }
       }

       return withData;
    }
    
    
    /**
     * Write out a single attachment according to RFC 2045/2046
     *
     * @param writer the writer to which the attachment headers should be written
     * @param out the OutputStream to which the attachment data should be written
     * @param attachment the attachment
     * @param isBase64 whether the data is base64-encoded or copied as is
     */
    private void writeOneAttachment(Writer writer, OutputStream out, Attachment attachment,
            boolean isBase64) throws IOException {
        // The name parameter is folded by hand onto a continuation line that starts with a space.
        writeHeader(writer, "Content-Type", attachment.mMimeType + ";\r\n" + " name=\""
                + attachment.mFileName + "\"");
        writeHeader(writer, "Content-Transfer-Encoding", isBase64 ? "base64" : "binary");
        // Content-Disposition is written only when bit 1 of mFlags is clear, and then carries the
        // file name and the declared size.
        if ((attachment.mFlags & 1) == 0) {
            writeHeader(writer, "Content-Disposition", "attachment;\r\n" + " filename=\""
                    + attachment.mFileName + "\";\r\n" + " size="
                    + Long.toString(attachment.mSize));
        }
        writeHeader(writer, "Content-ID", attachment.mContentId);
        writer.append("\r\n");
        writer.flush();

        // Write the attachment data, either as base64 or raw data
        if (isBase64) {
            writeBase64Attachment(out, attachment);
        } else {
            IoUtils.copy(attachment.getContentStream(), out);
        }
        // A CRLF after the data, base64 or binary, ends the part body before the next delimiter.
        out.write('\r');
        out.write('\n');
        out.flush();
    }

    private void writeBase64Attachment(OutputStream out, Attachment attachment) throws IOException {
        Base64OutputStream base64Out = new Base64OutputStream(out, 20);
        IoUtils.copy(attachment.getContentStream(), base64Out);
        base64Out.close();
    }

    /**
     * With quoteForwarded false, the stored original-message header, when present, is appended
     * after the body text; the result is never null, because getText() never returns null.
     */
    private String buildBodyText(boolean quoteForwarded) {
        String text = getText();
        if (!quoteForwarded) {
            String quotedIntro = getOriginalMessageHeader();
            if (quotedIntro != null) {
                text += quotedIntro;
            }
        }
        return text;
    }

    private String getOriginalMessageHeader() {
    	return getString(EMAIL_ORIGINAL_MESSAGE_HEADER);
    }

    public void setOriginalMessageHeader(String originalMessageHeader) {
     	addItem(EMAIL_ORIGINAL_MESSAGE_HEADER, originalMessageHeader);
    }

    private void writeBoundary(Writer writer, String boundary, boolean isEnding)
            throws IOException {
        writer.append("--");
        writer.append(boundary);
        if (isEnding) {
            writer.append("--");
        }
        writer.append("\r\n");
    }

    private void writeHeader(Writer writer, String header, String value) throws IOException {
        if (!isEmptyString(value)) {
            writer.append(header);
            writer.append(": ");
            writer.append(value);
            writer.append("\r\n");
        }
    }

    /**
     * EncoderUtil may turn the value into an encoded form first; header.length() + 2 counts the
     * name and ": " already on the line, for both encoding and folding.
     */
    private void writeEncodedHeader(Writer writer, String header, String value) throws IOException {
        if (!isEmptyString(value)) {
            writer.append(header);
            writer.append(": ");
            writer.append(foldAndEncode(value, header.length() + 2));
            writer.append("\r\n");
        }
    }

    /**
     * The text is always declared as UTF-8 and base64-encoded, whatever characters it holds.
     */
    private void writeTextWithHeaders(Writer writer, OutputStream out, String text) throws IOException {
        writeHeader(writer, "Content-Type", "text/plain; charset=utf-8");
        writeHeader(writer, "Content-Transfer-Encoding", "base64");
        writer.write("\r\n");

        // Encoding from UTF-8 bytes matches the charset declared in the Content-Type above.
        byte[] bytes = text.getBytes("UTF-8");
        writer.flush();

        out.write(Base64.encode(bytes, 4));
    }

    /**
     * Null or empty arrays write nothing; otherwise Address.toHeader joins the addresses and the
     * result is folded to the line limit.
     */
    private void writeAddressesHeader(Writer writer, String header, Address[] addresses)
            throws IOException {
        if (addresses != null && addresses.length > 0) {
            writer.append(header);
            writer.append(": ");
            writer.append(fold(Address.toHeader(addresses), header.length() + 2));
            writer.append("\r\n");
        }
    }

    /**
     * The single address is wrapped in an array so it goes through the same toHeader and fold path
     * as address lists.
     */
    private void writeAddressHeader(Writer writer, String header, Address address)
            throws IOException {
        if (address != null) {
            writer.append(header);
            writer.append(": ");
            writer.append(fold(Address.toHeader(new Address[]{address}), header.length() + 2));
            writer.append("\r\n");
        }
    }

    private boolean isEmptyString(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Folds a header value at whitespace so that lines stay within 76 characters
     *
     * @param s the header value
     * @param usedCharacters characters already used on the first line
     * @return the folded value
     */
    private String fold(String s, int usedCharacters) {
        final int maxCharacters = 76;

        final int length = s.length();
        // Short values come back unchanged: "To: " uses 4 characters, so a 60-character list ends
        // at column 64, within 76.
        if (usedCharacters + length <= maxCharacters) {
            return s;
        }

        final StringBuilder sb = new StringBuilder(maxCharacters);
        // Starting at minus usedCharacters makes every distance from lastLineBreak include the
        // header name already on the first line.
        int lastLineBreak = -usedCharacters;
        int wspIdx = indexOfWsp(s, 0);
        while (true) {
            if (wspIdx == length) {
                sb.append(s.substring(Math.max(0, lastLineBreak)));
                return sb.toString();
            }

            int nextWspIdx = indexOfWsp(s, wspIdx + 1);

            // A break goes before the current whitespace when the word after it would end past
            // column 76; that whitespace then begins the next line as the leading blank of a
            // folded line, and a single word longer than 76 characters is never split.
            if (nextWspIdx - lastLineBreak > maxCharacters) {
                // This word would cross the line

                // Add a line break
                sb.append(s.substring(Math.max(0, lastLineBreak), wspIdx));
                sb.append("\r\n");
                lastLineBreak = wspIdx;
            }
            wspIdx = nextWspIdx;
        }
    }

    /**
     * Encoding happens before folding, so line lengths are measured on the encoded text.
     */
    private String foldAndEncode(String s, int usedCharacters) {
        String encoded = EncoderUtil.encodeIfNecessary(s, EncoderUtil.Usage.TEXT_TOKEN,
                usedCharacters);

        return fold(encoded, usedCharacters);
    }

    /**
     * Finds the next space or tab at or after fromIndex, or returns the string length when none is
     * left, which fold treats as its end marker.
     */
    private int indexOfWsp(String s, int fromIndex) {
        final int len = s.length();
        for (int i = fromIndex; i < len; i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t') {
                return i;
            }
        }
        return len;
    }
	
    /**
     * Set the client id for the message
     */
    public void generateClientId() {
        // writeMIME writes this random UUID as the Message-ID header.
        setClientId(UUID.randomUUID().toString());
    }

    
    /**
     * The body size getters below all read 0 when their item is unset.
     */
    public int getExistingBodySize() { return getInt(EMAIL_EXISTING_BODY_SIZE, 0); }
    public void setExistingBodySize(int existingBodySize) { addItem(EMAIL_EXISTING_BODY_SIZE, existingBodySize); }

    public void setFullExpectedBodySize(int value) { addItem(EMAIL_FULL_EXPECTED_BODY_SIZE, value); }
    public int getFullExpectedBodySize() { return getInt(EMAIL_FULL_EXPECTED_BODY_SIZE, 0); }
    
    public void setMissingBodySize(int value) { addItem(EMAIL_MISSING_BODY_SIZE, value); }
    /**
     * Tests only whether a missing-size item is stored, not its value.
     */
    public boolean isTruncated() { return getItem(EMAIL_MISSING_BODY_SIZE) != null; }
    public int getMissingBodySize() { return getInt(EMAIL_MISSING_BODY_SIZE, 0); }
	
    public void setActionType(int type) { addItem(EMAIL_ACTION_TYPE, type); }
    public int  getActionType() { return getInt(EMAIL_ACTION_TYPE, 0); }
    
    public void setMeetingInfo(EasCalendarEvent meetingInfo) { addItem(EMAIL_MEETING_INFO, meetingInfo); }
    public EasCalendarEvent getMeetingInfo() { return (EasCalendarEvent)getItem(EMAIL_MEETING_INFO); }

   /**
    * Needs a stored timestamp and From address, since the Long is unboxed into a Date and
    * getFrom() is used directly; the time is rendered in GMT.
    */
   public String getReplyHeader() {
      String replyHeader = null;

      Long timeStamp = this.getTimeStamp();
      Date date = new Date(timeStamp);
      String deliveryTime = date.toGMTString();

      replyHeader = getMessageHeaderText(getSubject(), this.getFrom().toFriendly(), Address.toFriendly(this.getTo()), Address.toFriendly(this.getCC()), deliveryTime).toString();

      return replyHeader;
   }

   /**
     * Text used to build the reply/forward header string.
     *
     * @param subject message subject
     * @param from from address(es)
     * @param to to address(es)
     * @param cc cc address(es)
     * @param deliveryTime formatted date/time string
     * @return a StringBuilder containing the formatted header block
     */
   private static StringBuilder getMessageHeaderText(String subject, String from, String to, String cc, String deliveryTime) {
        // With only From "a" and Subject "s" set, the block reads "\n\n-----Original
        // Message-----\n\nFrom: a\nSubject: s\n\n", because each row supplies its own leading
        // newline.
        final StringBuilder sb = new StringBuilder();

        // Add lines for each of the headers
        sb.append("\n\n");
        sb.append("-----Original Message-----");
        sb.append('\n');
        appendHeaderRow(sb, "From:", from);
        appendHeaderRow(sb, "Sent:", deliveryTime);
        appendHeaderRow(sb, "To:", to);
        appendHeaderRow(sb, "Cc:", cc);
        appendHeaderRow(sb, "Subject:", subject);
        sb.append('\n');
        sb.append('\n');
        return sb;
    }
	
    /**
     * A null or empty value drops the whole row, label included.
     */
    private static void appendHeaderRow(StringBuilder sb, String label, String value) {
        if (value == null || value.length() <= 0) {
            return;
        }
        sb.append('\n');
        sb.append(label);
        sb.append(' ');
        sb.append(value);
    }	
	
	
	
	/**
	 * Builds a one-line debug summary; unset fields print as null, and body sizes print as 0
	 * because their getters default to zero.
	 */
	public String toString() {
		StringBuilder result = new StringBuilder("EmailMessage {");

		result.append("subject=").append(getSubject()).append(',');
		result.append("from=").append(getFrom()).append(',');
		result.append("time=").append(getTimeStamp()).append(',');
		result.append("origMsgId=").append(getOriginalMessage()).append(',');
		result.append("bodySize=").append(getExistingBodySize()).append(',');
		result.append("missingBodySize=").append(getMissingBodySize()).append(',');
		result.append("expectedBodySize=").append(getFullExpectedBodySize()).append(',');
		result.append("actionType=").append(getActionType()).append(',');
		result.append("serverId=").append(getServerId()).append(',');
		result.append("parentId=").append(getParentId());
		result.append('}');

		return result.toString();
	}
}
