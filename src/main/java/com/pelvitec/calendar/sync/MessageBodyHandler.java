/*
 * Fills an EmailMessage's body and read flag from mime4j parse events: the flag is set for HTML
 * and cleared for plain text. It also updates the given attachment list. startMultipart pushes the
 * current part handler and picks a new one by multipart subtype. bodyDecoded forwards each leaf
 * body to the current handler, or outside any multipart reads text itself. endMultipart copies the
 * preferred body from an alternative or related handler, then pops the enclosing handler. headers
 * stores each part header for isAttachment and counts embedded messages.
 */
package com.pelvitec.calendar.sync;

import com.pelvitec.eas.model.Attachment;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.activesync.logging.Logger2;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.codec.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.james.mime4j.descriptor.BodyDescriptor;
import org.apache.james.mime4j.field.ContentDispositionField;
import org.apache.james.mime4j.message.Header;
import org.apache.james.mime4j.message.SimpleContentHandler;
import org.apache.james.mime4j.parser.Field;
import org.apache.james.mime4j.util.CharsetUtil;

/**
 * Processor for multipart names HTML messages. This a top-level handler (that is, high-level for the mime message
 * being parsed) that mostly forwards events to various sub-handlers depending on the type of multipart message
 * in progress.
 */
public class MessageBodyHandler extends SimpleContentHandler {
    static final Logger2 LOG = LoggerRegistry.getDefaultLogger();

    final EmailMessage item;

    final CacheFileProvider fileStore;
    /**
     * Zero or below makes endMultipart prefer HTML and set the read flag; any other value prefers
     * plain text. RelatedPartHandler leaves its parts unhandled when the value is 1.
     */
    final int fetchMode;

    private final ArrayList attachments;
    private Header header;
    /**
     * Enclosing part handlers, most recent first, while a nested multipart is processed.
     */
    private LinkedList handlerStack = new LinkedList();
    /**
     * Counts message/rfc822 parts entered and not yet ended. Above zero, every part counts as
     * attachment content.
     */
    private int multipartDepth;

    private PartHandler partHandler;

    public MessageBodyHandler(EmailMessage item, ArrayList attachments, int fetchMode, CacheFileProvider fileStore) {
        super();

        this.item = item;
        this.attachments = attachments;
        this.fetchMode = fetchMode;
        this.fileStore = fileStore;
    }

    static Charset charsetOf(BodyDescriptor descriptor) {
        return CharsetUtil.getCharset(descriptor.getCharset());
    }

    public void headers(Header header) {
        this.header = header;
        Field fldCT = header.getField("Content-Type");
        if (fldCT != null && fldCT.getBody() != null) {
            if (fldCT.getBody().contains("message/rfc822")) {//when meet a "message/rfc822" part , which means an internal message, consider it as an attachemnt
                multipartDepth++;
            }
        }
    }

    /**
     * Reads the header from the latest headers call, so the answer is for the part seen last. It
     * is true for an "attachment" disposition in any letter case, or inside an embedded message.
     */
    final boolean isAttachment() {
        Field fldCD = header.getField("Content-Disposition");
        boolean attachment = (fldCD != null) ? "attachment"
                .equalsIgnoreCase(((ContentDispositionField) fldCD).getDispositionType()) : false;

        return attachment || multipartDepth > 0;

    }

    /**
     * After saving an inline part, the attachments with a matching file name are updated with the CID and file info.
     */
    public void recordSavedFile(File tempFile, String fileName, String contentID) {
        // Every attachment whose file name equals the given name is updated; if none match,
        // nothing changes.
        Iterator it = attachments.iterator();
        while (it.hasNext()) {
            Attachment attachment = (Attachment) it.next();
            if (fileName.equals(attachment.fileName)) {
                attachment.uniqueId = contentID;
                attachment.fileReference = tempFile.getAbsolutePath();
                attachment.size = tempFile.length();
                attachment.inline = true;
            }
        }
    }

    public void endMultipart() {
        // The body is copied only if the handler holds one of the preferred type; otherwise the
        // item keeps what it had. The pop restores the enclosing handler, or null at the outermost
        // level.
        boolean loadHTML = (fetchMode <= 0);
        if (partHandler instanceof AlternativePartHandler) {
            AlternativePartHandler alternativePart = (AlternativePartHandler) partHandler;

            if (!this.isAttachment()) {
                String content = loadHTML ? alternativePart.getHtmlBody() : alternativePart.getPlainBody();
                if (content != null) {
                    item.setBody(content);
                    item.setRead(loadHTML);
                }
            }
        } else if (partHandler instanceof RelatedPartHandler) {
            RelatedPartHandler relatedPart = (RelatedPartHandler) partHandler;
            if (relatedPart.hasBody()) {
                String content = loadHTML ? relatedPart.getHtmlBody() : relatedPart.getPlainBody();
                if (content != null) {
                    item.setBody(content);
                    item.setRead(loadHTML);
                }
            }
        }
        partHandler = (PartHandler) handlerStack.poll();
    }

    public void endMessage() {
        // The depth drops at the end of each message, and never goes below zero.
        if (multipartDepth > 0) {
            --multipartDepth;
        }
    }

    private void selectPartHandler(BodyDescriptor descriptor) {
        // The current handler is pushed even for an unknown subtype. It then stays current, and
        // the matching endMultipart pops the same object back.
        if (partHandler != null) {
            handlerStack.addFirst(partHandler);
        }

        String mt = descriptor.getMimeType();
        if (mt.endsWith("related")) {
            partHandler = new RelatedPartHandler(this, header);
        } else if (mt.endsWith("alternative")) {
            partHandler = new AlternativePartHandler(this, header);
        } else if (mt.endsWith("mixed")) {
            partHandler = new MixedPartHandler(this, header);
        } else {
            LOG.warn("MimeContentHandler", "No multipart message processor");
        }
    }

    public void startMultipart(BodyDescriptor descriptor) {
        selectPartHandler(descriptor);
    }

    public void bodyDecoded(BodyDescriptor descriptor, InputStream decodedContent) throws IOException {
        // Outside any multipart, only a non-attachment text/plain or text/html part is read into
        // the item. Other text types are dropped without a warning and their stream is left
        // unread.
        if (partHandler != null) {
            partHandler.handleBody(descriptor, decodedContent, header);
        } else {
            // If we don't recognize the content we'll just return without reading the data
            String mt = descriptor.getMimeType();
            if (!mt.startsWith("text/") || isAttachment()) {
                LOG.warn("MimeContentHandler", "No message processor for decoded body entity");
            } else {
                Charset charset = charsetOf(descriptor);
                boolean html = "text/html".equals(mt);

                if (html || "text/plain".equals(mt)) {
                    item.setBody(IoUtils.readToString(decodedContent, charset));
                    item.setRead(html);
                }
            }
        }
    }

}
