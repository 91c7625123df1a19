package com.pelvitec.eas.wbxml;

import com.pelvitec.eas.protocol.parser.SerializerCore;

import java.io.IOException;
import java.io.OutputStream;

/**
 * WBXML writer over an output stream: the tag names the request builders use (startTag, writeTag,
 * endTag, endDocument) on top of the WBXML serializer.
 */
public abstract class OutputSink extends SerializerCore {

    protected void setOutput(OutputStream out) {
        setOutputStream(out);
    }

    public OutputSink startTag(int tag) throws IOException {
        start(tag);
        return this;
    }

    public OutputSink writeTag(int tag, String value) throws IOException {
        data(tag, value);
        return this;
    }

    public OutputSink writeEmptyTag(int tag) throws IOException {
        tag(tag);
        return this;
    }

    public OutputSink endTag() throws IOException {
        end();
        return this;
    }

    public OutputSink finish() throws IOException {
        return endDocument();
    }

    public OutputSink endDocument() throws IOException {
        done();
        return this;
    }
}
