package com.pelvitec.eas.wbxml;

import com.pelvitec.eas.protocol.parser.Parser;
import com.pelvitec.activesync.logging.LoggerRegistry;

import java.io.IOException;

class InlineStringHandler
implements WbxmlHandler {

    private boolean ended;
    final Parser reader;

    InlineStringHandler(Parser reader) {
        this.reader = reader;
    }

    @Override
    public void onClose() {
        LoggerRegistry.getDefaultLogger().log("InlineStringInputStream",
                "stream closed");
    }

    @Override
    public void onEnd() throws IOException {
        // The flag ensures reader.endInlineString runs at most once, even if onEnd is called
        // repeatedly.
        if (!ended) {
            LoggerRegistry.getDefaultLogger().log("InlineStringInputStream",
                    "end of stream");
            ended = true;
            reader.endInlineString();
        }
    }

    @Override
    public void onTag(int tag) {
    }

    @Override
    public void onText(byte[] btext, int count) {
        // Decodes only the first count bytes, using the platform default charset.
        reader.addText(new String(btext, 0, count));
    }
}
