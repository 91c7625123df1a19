/*
 * Handles the leaf parts of a multipart/mixed section by writing each non-attachment text part
 * straight into the owner's item. The alternative and related handlers instead keep their bodies
 * for endMultipart.
 */
package com.pelvitec.calendar.sync;

import com.pelvitec.codec.IoUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.james.mime4j.descriptor.BodyDescriptor;
import org.apache.james.mime4j.message.Header;

class MixedPartHandler extends PartHandler {
    final MessageBodyHandler outer;

    public MixedPartHandler(MessageBodyHandler outer, Header header) {
        super(outer, header);
        this.outer = outer;
    }

    /**
     * Other types, and any part while the owner reports an attachment, return false with the
     * stream unread.
     */
    public boolean handleBody(BodyDescriptor bd, InputStream in, Header header) throws IOException {
        boolean handled = false;
        // Each non-attachment text part replaces the body, so the last one wins. HTML sets the
        // read flag and plain text clears it.
        if (!outer.isAttachment()) {
            String mt = bd.getMimeType();

            if ("text/plain".equals(mt)) {
                outer.item.setRead(false);
                outer.item.setBody(IoUtils.readToString(in, MessageBodyHandler.charsetOf(bd)));
                handled = true;
            } else if ("text/html".equals(mt)) {
                outer.item.setRead(true);
                outer.item.setBody(IoUtils.readToString(in, MessageBodyHandler.charsetOf(bd)));
                handled = true;
            }
        }
        return handled;
    }

}
