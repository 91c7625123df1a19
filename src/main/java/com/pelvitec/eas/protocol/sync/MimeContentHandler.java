/*
 * Turns mime4j parser callbacks into the body text and inline attachment files of one
 * EmailMessage. headers() records the current entity header and tracks message/rfc822 nesting.
 * startMultipart() makes a processor chosen by the multipart subtype the current one.
 * bodyDecoded() hands each leaf part to that processor or, outside any multipart, sets the message
 * text directly. endMultipart() copies a body collected by an alternative or related processor
 * into the message, then restores the enclosing processor from a stack. Related parts carrying
 * both a file name and a Content-ID are written to disk and matched to the supplied Attachment
 * list.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.activesync.logging.Logger2;
import com.pelvitec.eas.protocol.entity.Attachment;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.codec.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.descriptor.BodyDescriptor;
import org.apache.james.mime4j.field.ContentDispositionField;
import org.apache.james.mime4j.field.UnstructuredField;
import org.apache.james.mime4j.message.Header;
import org.apache.james.mime4j.message.SimpleContentHandler;
import org.apache.james.mime4j.parser.Field;
import org.apache.james.mime4j.util.CharsetUtil;

/**
 * Intercept MIME parsing callbacks and convert them to event-like method calls.
 */
public class MimeContentHandler extends SimpleContentHandler {

    /** classification of this file for debugging consoles */
    private static final String TAG = "MimeContentHandler";

    /** static instance of logger for debug and errors */
    private static final Logger2 sLogger = LoggerRegistry.getDefaultLogger();

    /** static flag for detailed message capture analysis log */

    private static final boolean DEBUG_CAPTURE = false;

    /** Multipart subtypes */
    private static final String MULTIPART_ALTERNATIVE = "alternative";
    private static final String MULTIPART_MIXED = "mixed";
    private static final String MULTIPART_RELATED = "related";

    private static final String CONTENT_TYPE_TEXT = "text/";
    private static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";
    private static final String CONTENT_TYPE_TEXT_HTML = "text/html";

    private static final String ATTACHMENT_CONTENT_DISPOSITION = "attachment";

    private static final String PARAMETER_NAME = "name";

    private static final String FIELD_CONTENT_ID = "Content-ID";

    /**
     * Depth of message/rfc822 nesting, raised in headers() for each entity whose Content-Type
     * mentions message/rfc822 and lowered, never below zero, in endMessage(); any value above zero
     * makes isAttachment() true.
     */
    private int mRFC822Count;
    /**
     * Stack of enclosing processors, nearest first: pushMultipartProcessor saves the current one
     * at the head and endMultipart polls it back.
     */
    private LinkedList<BodyProcessor> mMultipartProcessorStorage = new LinkedList<BodyProcessor>();
    /**
     * Processor for the innermost open multipart; null outside any multipart, which sends
     * bodyDecoded down its single-part path.
     */
    private BodyProcessor mMultipartProcessor;
    /**
     * Header of the entity most recently reported by headers(); isAttachment() reads it and
     * bodyDecoded passes it to the processors.
     */
    private Header mHeader;

    private final EmailMessage mEmailMessage;
    private final ArrayList<Attachment> mAttachments;
    /**
     * A positive value makes endMultipart prefer the plain text body; the exact value 1 also makes
     * related parts be ignored.
     */
    private final int mMimeTruncated;
    private final IMimeAttachmentPathCalculator mAttachmentPathCalculator;

    /**
     * The attachment list is held by reference, so updateAttachment edits the caller's entries in
     * place.
     */
    public MimeContentHandler(EmailMessage emailMessage, ArrayList<Attachment> atts,
            int mimeTruncated, IMimeAttachmentPathCalculator attachmentPathCalculator) {
        mEmailMessage = emailMessage;
        mAttachments = atts;
        mMimeTruncated = mimeTruncated;
        mAttachmentPathCalculator = attachmentPathCalculator;
    }

    @Override
    public void headers(Header header) {
        mHeader = header;
        Field ctf = header.getField("Content-Type");
        // Substring match, so a Content-Type carrying parameters after message/rfc822 still
        // counts; each such entity raises the depth by one.
        if (ctf != null && ctf.getBody() != null && ctf.getBody().contains("message/rfc822")) {
            ++mRFC822Count;
        }
    }

    /**
     * Saves the current processor before replacing it so endMultipart can return to it. Subtypes
     * are matched by suffix; for any other subtype the current processor, if any, stays active and
     * the matching endMultipart polls the saved copy back.
     */
    private void pushMultipartProcessor(BodyDescriptor bd) {
        if (mMultipartProcessor != null)
            mMultipartProcessorStorage.addFirst(mMultipartProcessor);

        String mimeType = bd.getMimeType();
        if (mimeType.endsWith(MULTIPART_RELATED))
            mMultipartProcessor = new RelatedMultipartProcessor(mHeader);
        else if (mimeType.endsWith(MULTIPART_ALTERNATIVE))
            mMultipartProcessor = new AlternativeMultipartProcessor(mHeader);
        else if (mimeType.endsWith(MULTIPART_MIXED))
            mMultipartProcessor = new MixedMultipartProcessor(mHeader);
        else
            sLogger.w(TAG, "No multipart message processor");
    }

    /**
     * This is implementation of event-like handler (called by MIME parser on
     * certain events e.g. new header or body).
     */
    @Override
    public void bodyDecoded(BodyDescriptor bd, InputStream is) throws IOException {

        // Inside a multipart the innermost processor decides; mHeader belongs to this part, since
        // mime4j reports a part's header before its body.
        if (mMultipartProcessor != null) {
            mMultipartProcessor.bodyDecoded(bd, is, mHeader);
        } else {
            String contentType = bd.getMimeType();
            // Only text/plain and text/html parts that are not attachments become the message
            // text; other text subtypes are dropped without a warning, while non-text or
            // attachment bodies log one.
            if (contentType.startsWith(CONTENT_TYPE_TEXT) && !isAttachment()) {
                Charset charset = getCharset(bd);
                boolean isHtml = CONTENT_TYPE_TEXT_HTML.equals(contentType);
                if (isHtml || CONTENT_TYPE_TEXT_PLAIN.equals(contentType)) {
                    mEmailMessage.setText(IoUtils.convertStreamToString(is, charset));
                    mEmailMessage.setIsHtml(isHtml);
                }
            } else
                sLogger.w(TAG, "No message processor for decoded body entity");
        }
    }

    private static Charset getCharset(BodyDescriptor bd) {
        return CharsetUtil.getCharset(bd.getCharset());
    }

    /**
     * Returns the last path component of the given file name, or null if no
     * usable file name remains.
     */
    private static String getLocalFileName(String filename) {
        // lastIndexOf gives -1 when a separator is absent, so sep + 1 keeps the whole name; for
        // C:\dir\a.png sep is 6 and the result is a.png.
        int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        String name = filename.substring(sep + 1).trim();
        // Empty names (such as from "dir/"), the current and parent directory names, and names
        // holding a NUL character are refused.
        if (name.length() == 0 || ".".equals(name) || "..".equals(name)
                || name.indexOf('\0') >= 0) {
            return null;
        }
        return name;
    }

    private boolean isAttachment() {
        boolean isAttachment = false;
        Field cd = mHeader.getField("Content-Disposition");
        if (cd != null) {
            // The cast assumes mime4j parsed Content-Disposition into a ContentDispositionField;
            // the type is compared case-insensitively.
            ContentDispositionField disposition = (ContentDispositionField) cd;
            isAttachment = ATTACHMENT_CONTENT_DISPOSITION.equalsIgnoreCase(disposition
                    .getDispositionType());
        }

        // Parts inside an embedded message/rfc822 are treated as attachments
        return isAttachment || mRFC822Count > 0;
    }

    /**
     * Every entry whose mFileName equals the name gets the file's absolute path, on-disk size and
     * Content-ID and is marked downloaded; duplicates are all updated and no match changes
     * nothing. The name compared is the one from the MIME header, not the shortened local name
     * used for the path.
     */
    public void updateAttachment(File attachmentPath, String filename, String contentId) {
        for (Attachment att : mAttachments) {
            if (filename.equals(att.mFileName)) {
                att.mContentId = contentId;
                att.mContentUri = attachmentPath.getAbsolutePath();
                att.mSize = attachmentPath.length();
                att.mIsDownloaded = true;
            }
        }
    }

    @Override
    public void endMultipart() throws MimeException {

        // fetching information from parsed alternative entity
        // (html is used unless MIME is truncated)
        boolean isHtml = mMimeTruncated > 0 ? false : true;
        // A value of 0 or less selects the HTML body, anything above selects the plain one; when
        // the chosen body is null nothing is set, with no fallback to the other.
        if (mMultipartProcessor instanceof AlternativeMultipartProcessor) {
            AlternativeMultipartProcessor proc = (AlternativeMultipartProcessor) mMultipartProcessor;
            // At this point mHeader belongs to the last entity parsed inside the multipart.
            if (!isAttachment()) {
                String htmlBody = null;
                if (isHtml) {
                    htmlBody = proc.getHtmlBody();
                } else {
                    htmlBody = proc.getTextBody();
                }
                if (htmlBody != null) {
                    mEmailMessage.setText(htmlBody);
                    mEmailMessage.setIsHtml(isHtml);
                }
            }

        } else if (mMultipartProcessor instanceof RelatedMultipartProcessor) {
            RelatedMultipartProcessor proc = (RelatedMultipartProcessor) mMultipartProcessor;
            // As in the alternative case, the text is set only when the chosen part was found.
            if (proc.isBodyLocated()) {
                String htmlBody = isHtml ? proc.getHtmlBody() : proc.getTextBody();
                if (htmlBody != null) {
                    mEmailMessage.setText(htmlBody);
                    mEmailMessage.setIsHtml(isHtml);
                }
            }
        }
        // Restores the enclosing processor; poll returns null on an empty stack, which puts
        // bodyDecoded back on its single-part path.
        mMultipartProcessor = mMultipartProcessorStorage.poll();
    }

    @Override
    public void endMessage() throws MimeException {
        // The rfc822 depth drops at the end of each message, and never goes below zero.
        if (mRFC822Count > 0)
            --mRFC822Count;
    }

    @Override
    public void startMultipart(BodyDescriptor bd) throws MimeException {
        pushMultipartProcessor(bd);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Implementation of different processors (each handles one of body parts of
    // multipart entity)

    /**
     * Abstract class for any entity processor
     */
    private abstract class BodyProcessor {
        private final Header mHeader;

        public BodyProcessor(Header header) {
            mHeader = header;
        }

        /**
         * Returns true when the part was taken as body text or saved as a file; the handler does
         * not use the result.
         */
        public abstract boolean bodyDecoded(BodyDescriptor bd, InputStream is, Header bodyHeader)
                throws IOException;

        /**
         * The Content-Type name parameter comes first, then the Content-Disposition filename from
         * the part's own header; null when neither exists.
         */
        protected String getAttachmentFilename(BodyDescriptor bd, Header header) {
            String res = bd.getContentTypeParameters().get(PARAMETER_NAME);
            if (res == null) {
                Field cdf = header.getField("Content-Disposition");
                if (cdf != null)
                    res = ((ContentDispositionField) cdf).getFilename();
            }
            return res;
        }

        /**
         * Replaces any existing file, creating parent directories only when the file is absent.
         * Returns false only when the file cannot be opened; an IOException from reading or
         * writing propagates after the stream is closed.
         */
        protected boolean saveAttachment(File path, InputStream is) throws IOException {

            if (path.exists())
                path.delete();
            else
                path.getParentFile().mkdirs();

            FileOutputStream os;
            try {
                os = new FileOutputStream(path);
            } catch (FileNotFoundException e) {
                sLogger.w(TAG, "Save attachment: can't open file for writing: "
                        + path.getAbsolutePath() + "; Reason: " + e.getMessage());
                return false;
            }

            try {
                byte[] buffer = new byte[1024];
                // Copies in 1 KB chunks until read returns a count that is not positive, -1 at end
                // of stream.
                while (true) {
                    int amountRead = is.read(buffer);
                    if (amountRead > 0) {
                        os.write(buffer, 0, amountRead);
                    } else {
                        break;
                    }
                }
            } finally {
                try {
                    // A flush failure is swallowed so the stream is still closed.
                    os.flush();
                } catch (IOException e) {
                    // ignore
                }
                IoUtils.closeQuietly(os);
            }

            return true;
        }
    }

    /** process entity inside alternative entity */
    class AlternativeMultipartProcessor extends BodyProcessor {

        /**
         * The last part of each type wins; a field stays null if no such part arrives.
         */
        private String mTextBody;
        private String mHtmlBody;

        public AlternativeMultipartProcessor(Header header) {
            super(header);
        }

        public String getHtmlBody() {
            return mHtmlBody;
        }

        public String getTextBody() {
            return mTextBody;
        }

        @Override
        public boolean bodyDecoded(BodyDescriptor bd, InputStream is, Header bodyHeader)
                throws IOException {
            boolean result = false;
            String mimeType = bd.getMimeType();

            // Parts with an attachment disposition or inside an embedded message are skipped;
            // other subtypes are ignored as well and return false.
            if (!isAttachment()) {
                if (CONTENT_TYPE_TEXT_HTML.equals(mimeType)) {
                    mHtmlBody = IoUtils.convertStreamToString(is, getCharset(bd));
                    result = true;
                }

                // else if a text part was in alternative tag
                else if (CONTENT_TYPE_TEXT_PLAIN.equals(mimeType)) {
                    mTextBody = IoUtils.convertStreamToString(is, getCharset(bd));
                    result = true;
                }
            }
            return result;
        }

    }

    /** process entity inside mixed entity */
    private class MixedMultipartProcessor extends BodyProcessor {

        public MixedMultipartProcessor(Header header) {
            super(header);
        }

        @Override
        public boolean bodyDecoded(BodyDescriptor bd, InputStream is, Header bodyHeader)
                throws IOException {
            boolean result = false;
            // Text is written straight to the message, and the last matching part wins. A plain
            // part resets the html flag.
            if (!isAttachment()) {
                if (CONTENT_TYPE_TEXT_PLAIN.equals(bd.getMimeType())) {
                    mEmailMessage.setIsHtml(false);
                    mEmailMessage.setText(IoUtils.convertStreamToString(is, getCharset(bd)));
                    result = true;
                } else if (CONTENT_TYPE_TEXT_HTML.equals(bd.getMimeType())) {
                    mEmailMessage.setIsHtml(true);
                    mEmailMessage.setText(IoUtils.convertStreamToString(is, getCharset(bd)));
                    result = true;
                }
            }
            return result;
        }

    }

    /** Processes parts of a related entity: inline attachments and the body */
    private class RelatedMultipartProcessor extends BodyProcessor {

        private String mTextBody;
        private String mHtmlBody;
        /**
         * Turns true once a text/html or text/plain part without both a file name and a Content-ID
         * is read; endMultipart copies a body only then.
         */
        boolean bBodyLocated = false;

        public RelatedMultipartProcessor(Header header) {
            super(header);
        }

        public String getHtmlBody() {
            return mHtmlBody;
        }

        public boolean isBodyLocated() {
            return bBodyLocated;
        }

        public String getTextBody() {
            return mTextBody;
        }

        private String getContentId(Header bodyHeader) {
            // The cast assumes the parser reports Content-ID as an UnstructuredField.
            UnstructuredField uf = (UnstructuredField) bodyHeader.getField(FIELD_CONTENT_ID);
            if (uf == null) {
                return null;
            }

            String idWithBrackets = uf.getValue();
            // Drops the enclosing angle brackets, so "<img1@x>" becomes "img1@x". A value without
            // them is returned as is.
            if (idWithBrackets.length() >= 2 && idWithBrackets.startsWith("<")
                    && idWithBrackets.endsWith(">"))
                return idWithBrackets.substring(1, idWithBrackets.length() - 1);
            return idWithBrackets;

        }

        @Override
        public boolean bodyDecoded(BodyDescriptor bd, InputStream is, Header bodyHeader)
                throws IOException {

            boolean result = false;

            // With the value 1 no part of a related entity is saved or read, so isBodyLocated
            // stays false and endMultipart sets no text from it.
            if (mMimeTruncated == 1)
                return result;

            String contentId = getContentId(bodyHeader);
            String attachmentFilename = getAttachmentFilename(bd, bodyHeader);

            // If related has filename and cid it is attachment
            if (attachmentFilename != null && contentId != null) {
                // Only the last path component builds the file path, so ../x.png resolves to
                // x.png; an unusable name skips the part.
                String localName = getLocalFileName(attachmentFilename);
                if (localName == null) {
                    sLogger.w(TAG, "Save attachment: unusable file name: " + attachmentFilename);
                    return result;
                }
                File attachmentFile = mAttachmentPathCalculator.getAttachmentPath(mEmailMessage,
                        localName);

                result = saveAttachment(attachmentFile, is);

                // The Attachment entry is updated only after the file was written.
                if (result)
                    updateAttachment(attachmentFile, attachmentFilename, contentId);

            } else {
                // Without both a file name and a Content-ID, an html or plain part is taken as
                // body with no isAttachment() check, and later parts of the same type overwrite
                // earlier ones.
                String mimeType = bd.getMimeType();

                if (CONTENT_TYPE_TEXT_HTML.equals(mimeType)) {
                    mHtmlBody = IoUtils.convertStreamToString(is, getCharset(bd));
                    result = true;
                    bBodyLocated = true;
                } else if (CONTENT_TYPE_TEXT_PLAIN.equals(mimeType)) {
                    mTextBody = IoUtils.convertStreamToString(is, getCharset(bd));
                    result = true;
                    bBodyLocated = true;
                }
            }
            return result;
        }

    }

}
