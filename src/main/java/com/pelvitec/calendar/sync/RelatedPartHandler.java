package com.pelvitec.calendar.sync;

import com.pelvitec.codec.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.james.mime4j.descriptor.BodyDescriptor;
import org.apache.james.mime4j.field.UnstructuredField;
import org.apache.james.mime4j.message.Header;

/**
 * A handler that processes the various 'related' parts in a message. It locates the text/plain and text/html body
 * parts, and also saves named parts with a Content-ID field.
 */
class RelatedPartHandler extends PartHandler {
    final MessageBodyHandler outer;

    private String plainBody;
    private String htmlBody;
    boolean bodyFound = false;

    public RelatedPartHandler(MessageBodyHandler outer, Header header) {
        super(outer, header);
        this.outer = outer;
    }

    public boolean handleBody(final BodyDescriptor bd, InputStream body, Header header) throws IOException {
        boolean handled = false;
        // Fetch mode 1 leaves related parts unhandled.
        if (outer.fetchMode == 1) {
            return false;
        }
        String contentID = getContentID(header);
        String attachmentName = getPartName(bd, header);

        // A part with both a name and a Content-ID is saved as a file; any other part may supply
        // the text bodies.
        if (attachmentName != null && contentID != null) {
            String localName = baseName(attachmentName);
            // Names that reduce to nothing, "." or ".." are not saved; "img/" or "a\\.." therefore
            // skip the file.
            if (localName.length() > 0 && !".".equals(localName) && !"..".equals(localName)) {
                File tempAttach = outer.fileStore.cacheFileFor(outer.item, localName);
                handled = saveToFile(tempAttach, body);
                // This runs only when saveToFile succeeded, and matches attachments by the
                // unstripped name.
                if (handled) {
                    outer.recordSavedFile(tempAttach, attachmentName, contentID);
                }
            }
        } else {
            String mt = bd.getMimeType();

            if ("text/html".equals(mt)) {
                htmlBody = IoUtils.readToString(body, MessageBodyHandler.charsetOf(bd));
                bodyFound = true;
                handled = true;
            } else if ("text/plain".equals(mt)) {
                plainBody = IoUtils.readToString(body, MessageBodyHandler.charsetOf(bd));
                bodyFound = true;
                handled = true;
            }
        }
        return handled;
    }

    private static String baseName(String name) {
        // Both separators count: "dir\\sub/img.png" gives "img.png", and a name without one is
        // returned whole.
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(cut + 1);
    }

    private String getContentID(Header header) {
        UnstructuredField fld = (UnstructuredField) header.getField("Content-ID");
        if (fld == null) {
            return null;
        }

        String id = fld.getValue();
        // This drops the enclosing angle brackets: "<abc@host>" gives "abc@host"; a value without
        // them is kept as is. A value shorter than two characters gives null.
        if (id.length() < 2) {
            return null;
        }
        return id.startsWith("<") && id.endsWith(">") ? id.substring(1, id.length() - 1) : id;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    public String getPlainBody() {
        return plainBody;
    }

    public boolean hasBody() {
        return bodyFound;
    }

}
