/*
 * Output stream filter that base64-encodes whatever is written, or decodes it when encode is
 * false, and forwards the result to the wrapped stream. Single bytes gather in a 1024-byte buffer.
 * Each chunk runs through the coder with finish false. close flushes that buffer, finishes the
 * coder with an empty chunk, and then closes or only flushes the wrapped stream. IOExceptions
 * leave every method unchecked.
 */
package com.pelvitec.codec;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream
{
  private static byte[] EMPTY = new byte[0];
  private final int flags;
  private final Base64Coder coder;
  private byte[] buffer = null;
  private int bufferLength = 0;

  public Base64OutputStream(OutputStream out, int flags)
  {
    this(out, flags, true);
  }

  public Base64OutputStream(OutputStream out, int flags, boolean encode)
  {
    super(out);
    this.flags = flags;
    if (encode)
      this.coder = new Base64Encoder(flags, null);
    else
      this.coder = new Base64Decoder(flags, null);
  }

  @Override
  public void write(int b) {
    try {
      if (this.buffer == null) {
        this.buffer = new byte[1024];
      }
      // The full buffer is only handed to the coder when another byte arrives, so the 1025th byte
      // triggers one 1024-byte chunk.
      if (this.bufferLength >= this.buffer.length) {
        encodeChunk(this.buffer, 0, this.bufferLength, false);
        this.bufferLength = 0;
      }
      this.buffer[(this.bufferLength++)] = (byte)b;
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
  }

  private void flushBuffer() throws IOException
  {
    if (this.bufferLength > 0) {
      encodeChunk(this.buffer, 0, this.bufferLength, false);
      this.bufferLength = 0;
    }
  }

  public void write(byte[] b, int off, int len)
  {
    try {
      if (len > 0) {
        // Buffered single bytes go out first, so the output keeps the order in which bytes were
        // written.
        flushBuffer();
        encodeChunk(b, off, len, false);
      }
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
  }

  public void close()
  {
    IOException thrown = null;
    try {
      flushBuffer();
      encodeChunk(EMPTY, 0, 0, true);
    } catch (IOException e) {
      thrown = e;
    }

    try
    {
      // When flag bit 0x10 is set, the wrapped stream stays open and is only flushed.
      if ((this.flags & 0x10) == 0) {
        this.out.close();
      } else {
        this.out.flush();
      }
    }
    catch (IOException e) {
      // The first failure wins, so a later close error does not hide an encoding error.
      if (thrown == null) {
        thrown = e;
      }
    }

    if (thrown != null)
      throw sneakyThrow(thrown);
  }

  private void encodeChunk(byte[] buf, int offset, int count, boolean finish) throws IOException
  {
    // The coder's output array is reused across chunks and only grown when maxOutputSize(count)
    // exceeds it.
    this.coder.output = ensureCapacity(this.coder.output, this.coder.maxOutputSize(count));

    if (!this.coder.process(buf, offset, count, finish)) {
      throw new IOException("bad base-64");
    }

    this.out.write(this.coder.output, 0, this.coder.outputLength);
  }

  private byte[] ensureCapacity(byte[] b, int max) {
    if ((b == null) || (b.length < max))
      b = new byte[max];
    return b;
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
