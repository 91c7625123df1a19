/*
 * Turns text bytes delivered by a Parser into strings. onText decodes UTF-8 incrementally, hands
 * each decoded piece to addText, and carries undecoded trailing bytes between calls. onEnd closes
 * the inline string once. Tags are ignored, and close only logs.
 */
package com.pelvitec.eas.wbxml;

import com.pelvitec.eas.protocol.parser.Parser;
import com.pelvitec.activesync.logging.LoggerRegistry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

class InlineStringHandler
implements WbxmlHandler {

    private boolean ended;
    final Parser reader;
    private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    private ByteBuffer pending = ByteBuffer.allocate(0);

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
        if (!ended) {
            LoggerRegistry.getDefaultLogger().log("InlineStringInputStream",
                    "end of stream");
            // Set before endInlineString is called, so repeated onEnd calls notify the parser only
            // once.
            ended = true;
            reader.endInlineString();
        }
    }

    @Override
    public void onTag(int tag) {
    }

    @Override
    public void onText(byte[] btext, int count) {
        // Decodes only the first count bytes as UTF-8, keeping an incomplete trailing sequence for the next call.
        ByteBuffer in = ByteBuffer.allocate(pending.remaining() + count);
        in.put(pending).put(btext, 0, count).flip();
        // One char per input byte is enough, since UTF-8 never yields more chars than bytes; a
        // 4-byte character becomes a 2-char surrogate pair.
        CharBuffer out = CharBuffer.allocate(in.remaining());
        decoder.decode(in, out, false);
        // Bytes of a split character wait here; a 3-byte character arriving as 2 bytes then 1 byte
        // emits nothing first, then one char.
        pending = in;
        out.flip();
        reader.addText(out.toString());
    }
}
