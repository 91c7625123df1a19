/*
 * Collects the text/html and text/plain bodies of a multipart/alternative section into two fields
 * without touching the message item. MessageBodyHandler creates it in startMultipart and, in
 * endMultipart, copies one of the two bodies to the item according to its fetch mode.
 */
package com.pelvitec.calendar.sync;

import com.pelvitec.codec.IoUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.james.mime4j.descriptor.BodyDescriptor;
import org.apache.james.mime4j.message.Header;

/**
 * A handler that processes the various 'alternative' content parts and keeps the text/plain and text/html content
 * they represent.
 */
class AlternativePartHandler extends PartHandler {
    final MessageBodyHandler outer;

    private String plainBody;
    private String htmlBody;

    public AlternativePartHandler(MessageBodyHandler outer, Header header) {
        super(outer, header);
        this.outer = outer;
    }

    /**
     * While the owner reports an attachment, parts are left unread and false is returned. A second
     * part of the same type replaces the first one's text.
     */
    public boolean handleBody(BodyDescriptor bd, InputStream body, Header header) throws IOException {
        String mt = bd.getMimeType();
        boolean handled = false;

        if (!outer.isAttachment()) {
            if ("text/html".equals(mt)) {
                htmlBody = IoUtils.readToString(body, MessageBodyHandler.charsetOf(bd));
                handled = true;
            } else if ("text/plain".equals(mt)) {
                plainBody = IoUtils.readToString(body, MessageBodyHandler.charsetOf(bd));
                handled = true;
            }
        }
        return handled;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    public String getPlainBody() {
        return plainBody;
    }

}
