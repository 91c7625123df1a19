/*
 * Deflating output stream whose perform finishes compression, logs per-payload and running
 * figures, closes itself, and then runs perform on the wrapped stream when that is also an IoTask.
 */
package com.pelvitec.provisioning;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

class DeflateStream extends DeflaterOutputStream implements IoTask {
    
    DeflateStream(OutputStream out) {
        super(out);
    }

    @Override
    public void perform() throws IOException {
        
        super.finish();
        
        // The running deflate totals only grow while fine logging is on, so they reflect just the
        // payloads finished in that time.
        if (CompressionStreams.logger.isFineEnabled()) {
            int wrote = def.getTotalIn();
            int written = def.getTotalOut();
            CompressionStreams.deflateIn += wrote;
            CompressionStreams.deflateOut += written;
            // For example 1000 bytes in and 250 out gives (100 * 750) / 1000 = 75 percent; an
            // empty input reports 0.
            int savings = wrote == 0 ? 0 : (100 * (wrote - written)) / wrote;
            int avgCompression = CompressionStreams.deflateIn == 0 ? 0 : (100 * (CompressionStreams.deflateIn - CompressionStreams.deflateOut)) / CompressionStreams.deflateIn;
            CompressionStreams.logger.fine(
                "compressed payload (was " + wrote + 
                        ", now " + written + 
                        " bytes, a savings of " + savings + "%");
            CompressionStreams.logger.fine("  totals: " +                                            
                    CompressionStreams.deflateIn + " raw, " + CompressionStreams.deflateOut + " compressed, " + 
                    "a compression rate of " + avgCompression + "%");
        }
        
        // close comes after finish so the figures above see final totals; it also closes the
        // wrapped stream before that stream's perform runs.
        super.close();
        
        if (out instanceof IoTask) {
            ((IoTask) out).perform();
        }
    }
}
