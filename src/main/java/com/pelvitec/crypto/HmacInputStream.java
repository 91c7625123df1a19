/*
 * Verifies a stream made of payload bytes followed by a 16-byte HMAC tag, handing callers only the
 * payload. Data is read in 16-byte blocks, and one block is always held back in `next` so that the
 * trailing tag is never returned as payload. Each block is fed to the Mac before it is exposed.
 * When the source ends, the computed tag is checked against the held-back bytes. A missing or
 * mismatched tag raises an IOException.
 */
package com.pelvitec.crypto;

import com.pelvitec.provisioning.IoTask;
import com.pelvitec.util.ByteUtils;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.crypto.Mac;

public class HmacInputStream extends InputStream implements IoTask {

  private final DataInputStream input;

  private final Mac mac;

  // current block of data
  private byte[] current = new byte[16];

  // lookahead block, holds the trailing hmac at the end of the stream
  private byte[] next = new byte[16];

  private boolean first = true;

  // current position in lookahead buffer
  private int readPos = 0;

  // current length of lookahead content
  private int bufLen = 0;

  // has the end been reached?
  private boolean eof = false;


  public HmacInputStream(byte[] key, InputStream input, int algorithm) throws Exception {
    this.input = input instanceof DataInputStream ? (DataInputStream) input : new DataInputStream(input);
    this.mac = HmacOutputStream.createHmac(key, algorithm);
  }

  @Override
  public void perform() throws IOException {
    if (input instanceof IoTask) {
      ((IoTask) input).perform();
    }
  }

  @Override
  public int available() {
    int n = bufLen - readPos;
    // An empty buffer before end of stream reports 1, because a refill may still yield bytes.
    return n == 0 && !eof ? 1 : n;
  }

  @Override
  public int read() throws IOException {
    while (readPos == bufLen) {
      if (eof) {
        return -1;
      }
      refill();
    }
    return current[readPos++] & 0xff;
  }

  @Override
  public int read(byte buf[], int pos, int len) throws IOException {
    while (readPos == bufLen) {
      if (eof) {
        return -1;
      }
      refill();
    }
    int n = Math.min(len, bufLen - readPos);
    System.arraycopy(current, readPos, buf, pos, n);
    readPos += n;
    return n;
  }

  @Override
  public void close() throws IOException {
    input.close();
  }

  private void refill() throws IOException {
    byte[] temp;
    int read, ret;
    read = readPos = bufLen = 0;
    // The first refill pre-reads a whole block. A source shorter than 16 bytes therefore cannot
    // carry a tag and fails here.
    if (first) {
      first = false;
      try {
        input.readFully(next);
      } catch (EOFException e) {
        throw new IOException("missing hmac");
      }
    }
    temp = current;
    current = next;
    next = temp;

    read = 0;
    // Loops because a single read may return fewer bytes than requested.
    do {
      try {
        ret = input.read(next, read, next.length - read);
      } catch (EOFException e) {
        throw new IOException("missing hmac");
      }
      if (ret == -1) {
        break;
      }
      read += ret;
    } while (read < next.length);
    if (read > 0) {
      // Example: read=10 gives hmaclen=6. The first 10 bytes of `current` are payload.
      // `current[10..16]` followed by the 10 new bytes forms the tag, which is rebuilt in `next`.
      int hmaclen = next.length - read;
      if (hmaclen > 0) {
        System.arraycopy(next, 0, next, hmaclen, read);
        System.arraycopy(current, read, next, 0, hmaclen);
        bufLen = read;
      } else {
        bufLen = next.length;
      }
      mac.update(current, 0, bufLen);
    }
    if (read < next.length) {
      eof = true;
      byte[] computed = EncryptionHelper.truncateTo16(mac.doFinal());
      // With read==0, `current` itself is exactly the 16 tag bytes and bufLen stays 0, so read()
      // then returns -1.
      if (!MessageDigest.isEqual(computed, read == 0 ? current : next)) {
        throw new IOException("bad hmac");
      }
    }
  }
}
