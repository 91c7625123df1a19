/*
 * Inflating input stream that logs compression figures once, as soon as the inflater reports the
 * stream finished. Its perform closes it and chains to the wrapped stream's perform when that is
 * an IoTask.
 */
package com.pelvitec.provisioning;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

class InflateStream extends InflaterInputStream implements IoTask {
    
    /**
     * Guards reportInflation so each stream adds to the totals once, even though later reads still
     * see the finished inflater.
     */
    private boolean reported = false;

    InflateStream(InputStream in) {
        super(in);
    }

    @Override
    public void perform() throws IOException {
        
        super.close();
        
        if (in instanceof IoTask) {
            ((IoTask) in).perform();
        }
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // The check follows the read so the totals include the bytes that call consumed.
        if (!reported && inf.finished()) {
            reportInflation();
        }
        return b;
    }

    @Override
    public int read(byte[] b, int o, int l) throws IOException {
        int r = super.read(b, o, l);
        if (!reported && inf.finished()) {
            reportInflation();
        }
        return r;
    }
    
    /**
     * Unlike DeflateStream, this runs at any log level, so the inflate totals count every finished
     * stream.
     */
    private void reportInflation() {
        reported = true;
        int read = inf.getTotalIn();
        int wrote = inf.getTotalOut();
        CompressionStreams.inflateIn += read;
        CompressionStreams.inflateOut += wrote;
        // For example 250 compressed bytes inflating to 1000 gives (100 * 750) / 250 = 300
        // percent.
        int inflation = (100 * (wrote - read)) / read;
        int avgInflation = (100 * (CompressionStreams.inflateOut - CompressionStreams.inflateIn)) / CompressionStreams.inflateOut;
        CompressionStreams.logger.fine(
            "decompressed payload (was " + read + 
                    ", now " + wrote + 
                    " bytes, an inflation of " + inflation + "%)");
        CompressionStreams.logger.fine("  totals: " +                                            
                CompressionStreams.inflateIn + " compressed, " + CompressionStreams.inflateOut + " raw, " + 
                "an inflation rate of " + avgInflation + "%");
    }
}
