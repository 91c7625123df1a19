package com.pelvitec.Z7.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects bytes in a fixed buffer and hands them to the wrapped stream in chunks; a write of a
 * buffer's length or more into an empty buffer bypasses it.
 */
public class BufferedOutput extends FilterOutputStream {

    /**
     * The internal buffer where data is stored.
     */
    protected final byte[] buffer;

    /**
     * The number of valid bytes in the buffer. This value is always
     * in the range <tt>0</tt> through <tt>buffer.length</tt>; elements
     * <tt>buffer[0]</tt> through <tt>buffer[count-1]</tt> contain valid
     * byte data.
     */
    protected int count;
    
    /**
     * Size must be positive; the buffer never grows.
     */
    public BufferedOutput(OutputStream out, int size) {
        super(out);
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer capacity <= 0");
        }
        buffer = new byte[size];
    }

    /** Write a byte through to the buffer, flush if needed. */
    @Override
    public void write(int bam) throws IOException {
        buffer[count] = (byte)bam;
        count++;
        // Flushes as soon as the buffer fills, so count stays below buffer.length between calls.
        if (count >= buffer.length) {
            flushBuffer(); 
        }
    }
    
    /** Write buffer through the buffer based on length, flush as
     *  needed.
     */
    @Override
    public void write(byte[] bam, int off, int len) throws IOException {

        // Example with an 8-byte buffer holding 3 bytes: writing 10 copies 5 to fill it, flushes,
        // then keeps the other 5 in the buffer.
        int bl = buffer.length;
        boolean flush = false;
        int partial   = 0;
        
        // Try a flush early if nothing pending and length >= buffer
        if (count == 0 && len >= bl) {
            flush = true; // and no partial.
        }
        else {    
        
            // Otherwise fill the remaining space in the buffer.
            int r = bl - count;
            
            // Sanity check for already full buffers (shouldn't happen)
            if (r < 0) { 
                r = 0;
            }
            
            // Dump r bytes
            partial = (len >= r)? r : len;
            if (len >= r) {
                flush = true;
            }
            
            if (!flush) {
                partial = len;
            }

            // Copies at most the free space, so the buffer cannot overflow.
            writeToBuffer(bam, off, partial);
    
            if (flush) {
                flushBuffer();
            }
        }

        // When the buffer started empty and len >= buffer length, partial is 0 and the whole array
        // goes straight to the wrapped stream.
        if (flush) {
            
            // Write the remaining part. If # > partial, either the 
            // buffer was drained and left clear (flushBuffer) or the
            // buffer wasn't used at all (count=0).
            int w = len - partial;
            if (w > 0) { 
                
                off = off + partial;
                // A shorter remainder is kept; a longer one is written through after the flushed
                // bytes, so byte order is preserved.
                if (w < bl) {            
                    writeToBuffer(bam, off, w); 
                }
                else {
                    out.write(bam, off, w); 
                }
            }
        }
    }    
    
    /** Flush buffer and underlying stream */
    @Override
    public void flush() throws IOException { 
        // Buffered bytes must go out before the wrapped stream flushes. FilterOutputStream.close
        // calls flush, so closing drains the buffer too.
        flushBuffer();
        out.flush();
    }

    /** Write data to the buffer, no checks.  */
    private void writeToBuffer(byte[] in, int off, int len) {
        System.arraycopy(in, off, buffer, count, len);
        count += len;
    }

    /** Dump (flush) the buffer to stream. NOOP if nothing in buffer. */
    private void flushBuffer() throws IOException {
        if (count > 0) {
            out.write(buffer, 0, count);
            count = 0;
        }
    }
}
