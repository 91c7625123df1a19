package com.pelvitec.Z7.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides buffered output similar to {@link java.io.BufferedOutputStream}.
 *
 * Unlike BufferedOutputStream, GreedyBufferedOutputStream does not need to
 * synchronize all output. For write operations where the amount being written
 * is as large as the buffer, GreedyBufferedOutputStream will copy only what it
 * can  into its internal buffer, then flush the buffer, then write the rest of
 * the data directly to its underlying OutputStream.
 */
public class GreedyBufferedOutputStream extends FilterOutputStream {
    private static final boolean PRINT_DEBUG_STATUS = false;

    /** The internal, fixed size buffer. */
    protected final byte[] m_buffer;

    /** The current "watermark" of the internal buffer. */
    protected int m_count;

    /**
     * Constructs a new GreedyBufferedOutputStream for an underlying
     * OutputStream and a buffer capacity.
     *
     * @param wrappedOutputStream
     *            the target OutputStream for I/O operations
     * @param bufferCapacity
     *            the capacity of the internal buffer
     */
    public GreedyBufferedOutputStream(final OutputStream wrappedOutputStream, final int bufferCapacity) {
        super(wrappedOutputStream);
        // A zero capacity would make write(int) index past the end of an empty array, so it is
        // rejected here.
        if (bufferCapacity <= 0) {
            throw new IllegalArgumentException("Buffer capacity <= 0");
        }
        m_buffer = new byte[bufferCapacity];
    }

    /**
     * Writes a single byte to the output stream. The byte will first be buffered
     * by this GreedyBufferedOutputStream. It is not recommended to use this method.
     *
     * @param oneByte
     *            the byte to write to the underlying stream
     *
     * @throws IOException
     *             for errors that occur while writing to the buffer
     */
    @Override
    public void write(final int oneByte) throws IOException {
        // The buffer is flushed as soon as it fills, so m_count stays below capacity between calls
        // and this index is always in range.
        m_buffer[m_count++] = (byte) oneByte;
        if (m_count >= m_buffer.length) {
            flushBuffer();
        }
    }

    /**
     * Writes all the bytes in a given byte-array to the stream.
     *
     * @param bytes
     *            the buffer from where the bytes are read
     * @param offset
     *            the start offset in the buffer of the bytes to be written
     * @param count
     *            the number of bytes that are written to the output stream
     *
     * @throws IOException
     *             for errors that occur while writing to the buffer
     */
    @Override
    public void write(final byte[] bytes, final int offset, final int count) throws IOException {
        final int buffCapacity = m_buffer.length;
        final boolean hasExtraBytes;
        final int nBytesToBuffer;

        // If there is not a pending block of data to be written, and if the
        // amount the caller wishes to write would cause the buffer to overflow,
        // simply write directly to the backing stream.
        if ((m_count == 0) && (count >= buffCapacity)) {
            hasExtraBytes = true;
            nBytesToBuffer = 0;
        } else {
            final int freeBuffBytes = Math.max(buffCapacity - m_count, 0);
            // An exact fit counts as extra: the buffer is filled, flushed and left empty, so
            // m_count never reaches capacity on return.
            if (count >= freeBuffBytes) {
                hasExtraBytes = true;
            } else {
                hasExtraBytes = false;
            }
            if (hasExtraBytes) {
                nBytesToBuffer = freeBuffBytes;
            } else {
                nBytesToBuffer = count;
            }
            bufferWrite(bytes, offset, nBytesToBuffer);
            if (hasExtraBytes) {
                flushBuffer();
            }
        }
        if (hasExtraBytes) {
            final int remainingByteCount = count - nBytesToBuffer;
            if (remainingByteCount > 0) {
                final int newOffset = offset + nBytesToBuffer;
                // The buffer was just flushed, so a remainder smaller than capacity fits. With
                // capacity 8, m_count 3 and count 10: 5 bytes are buffered and flushed, then the
                // other 5 are buffered. With count 20, the other 15 are written directly.
                if (remainingByteCount < buffCapacity) {
                    // We still have few bytes to be written that can still be
                    // buffered. Go ahead and do this, and return...
                    bufferWrite(bytes, newOffset, remainingByteCount);
                } else {
                    // Yes, we actually have extra bytes to be written. Write
                    // them directly to the undelying output stream.
                    out.write(bytes, newOffset, remainingByteCount);
                }
            }
        }
    }

    /**
     * Flushes the stream. This forces all the buffered bytes to be written to
     * the underlying stream.
     *
     * @throws IOException
     *             for errors that occur while writing to the buffer
     */
    @Override
    public void flush() throws IOException {
        // FilterOutputStream.close() calls flush(), so closing also drains the buffer. The buffer
        // must go out before out.flush() or its bytes would stay behind.
        flushBuffer();
        out.flush();
    }


    /**
     * Buffer writting helper.
     *
     * @param bytes bytes to be buffered
     * @param offset start offset
     * @param nBytes number of bytes to be buffered
     */
    private void bufferWrite(final byte[] bytes, final int offset, final int nBytes) {
        System.arraycopy(bytes, offset, m_buffer, m_count, nBytes);
        m_count += nBytes;
    }

    /**
     * Flushes the internal buffer.
     *
     * @throws IOException
     *             for errors encountered while writing to the underlying
     *             OutputStream
     */
    private void flushBuffer() throws IOException {
        if (m_count > 0) {
            out.write(m_buffer, 0, m_count);
            // Reset only after a successful write. If out.write throws, the bytes stay buffered
            // and are sent again on the next flush.
            m_count = 0;
        }
    }
}
