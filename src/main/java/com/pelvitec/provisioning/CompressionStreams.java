/*
 * Factory for the logging compression streams; the static counters accumulate totals across all
 * DeflateStream and InflateStream instances for their fine-level log lines.
 */
package com.pelvitec.provisioning;

import app.logging.TagLogger;

import java.io.InputStream;
import java.io.OutputStream;

public class CompressionStreams {

    static final TagLogger logger = TagLogger.forClass(CompressionStreams.class);
    
    static int deflateIn = 0;
    static int deflateOut = 0;
    static int inflateIn = 0;
    static int inflateOut = 0;
    
    public static OutputStream deflateStream(OutputStream out) {
        return new DeflateStream(out);
    }

    public static InputStream inflateStream(InputStream in) {
        return new InflateStream(in);
    }
}
