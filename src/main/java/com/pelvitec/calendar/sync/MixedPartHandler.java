package com.pelvitec.calendar.sync;

import com.pelvitec.codec.IoUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.james.mime4j.descriptor.BodyDescriptor;
import org.apache.james.mime4j.message.Header;

class MixedPartHandler extends PartHandler {
    final MessageBodyHandler handler3;

    public MixedPartHandler(MessageBodyHandler outer, Header header) {
        super(outer, header);
        this.handler3 = outer;
    }

    public boolean handleBody(BodyDescriptor bd, InputStream in, Header header) throws IOException {
        boolean handled = false;
        // Each non-attachment text part replaces the body, so the last one wins. HTML sets the
        // read flag and plain text clears it.
        if (!handler3.isAttachment()) {
            String mt = bd.getMimeType();

            if ("text/plain".equals(mt)) {
                handler3.item.setRead(false);
                handler3.item.setBody(IoUtils.readToString(in, MessageBodyHandler.charsetOf(bd)));
                handled = true;
            } else if ("text/html".equals(mt)) {
                handler3.item.setRead(true);
                handler3.item.setBody(IoUtils.readToString(in, MessageBodyHandler.charsetOf(bd)));
                handled = true;
            }
        }
        return handled;
    }

}
