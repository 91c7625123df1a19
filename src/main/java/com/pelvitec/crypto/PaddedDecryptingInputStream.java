/*
 * Decrypts a stream written by PaddedEncryptingOutputStream one 16-byte AES/CBC block at a time,
 * dropping the leading nonce block and the trailing padding. Both read methods call refill when
 * the buffer is drained. refill decrypts the next block into plain and reads one byte ahead to
 * learn whether that block is the last. The last block goes through doFinal and has its padding
 * checked and cut off, after which eof is set.
 */
package com.pelvitec.crypto;

import com.pelvitec.provisioning.IoTask;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PaddedDecryptingInputStream extends InputStream implements IoTask {

  private final DataInputStream input;

  private final Cipher cipher;

  // current block for decryption
  private byte[] block = new byte[16];

  // current (partially) plain text
  private byte[] plain = new byte[32];

  private boolean first = true;

  // current position in lookahead buffer
  private int readPos = 0;

  // current length of lookahead content
  private int bufLen = 0;

  // has the end been reached?
  private boolean eof = false;

  // first byte of the next block, read ahead to detect the last block
  private int pending = -1;


  public PaddedDecryptingInputStream(byte[] key, InputStream input)
        throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

    // DataInputStream supplies readFully, which throws EOFException on a short block instead of
    // returning fewer bytes.
    this.input = input instanceof DataInputStream ? (DataInputStream) input : new DataInputStream(input);
    cipher = Cipher.getInstance("AES/CBC/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(EncryptionHelper.iv));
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
    // Reports 1 when the buffer is drained but the end is not reached, because the next block has
    // not been read yet.
    return n == 0 && !eof ? 1 : n;
  }

  @Override
  public int read() throws IOException {
    if (readPos == bufLen) {
      if (eof) {
        return -1;
      }
      refill();
    }
    return plain[readPos++] & 0xff;
  }

  @Override
  public int read(byte buf[], int pos, int len) throws IOException {
    if (readPos == bufLen) {
      if (eof) {
        return -1;
      }
      refill();
    }
    // At most what is left of the current decrypted block is returned, so a caller may get fewer
    // than len bytes before the end.
    int n = Math.min(len, bufLen - readPos);
    System.arraycopy(plain, readPos, buf, pos, n);
    readPos += n;
    return n;
  }

  @Override
  public void close() throws IOException {
    input.close();
  }

  private void refill() throws IOException {
    int lastBlock = 0;
    readPos = bufLen = 0;
    if (first) {
      // skip nonce
      first = false;
      // readPos 16 marks the decrypted nonce block as consumed; the check inside the loop then
      // clears the buffer and reads the next block.
      readPos = 16;
    }
    while (bufLen == 0) {
      try {
        if (pending >= 0) {
          block[0] = (byte) pending;
          input.readFully(block, 1, 15);
        } else {
          input.readFully(block);
        }
      } catch (EOFException e) {
        // A short read means the stream ended inside a block or after the nonce, so no padded last
        // block arrived.
        throw new IOException("missing padding");
      }
      // The look-ahead byte becomes the first byte of the next block; -1 means the block just read
      // is the last.
      pending = input.read();
      if (pending < 0) {
        lastBlock = 1;
      } else {
        lastBlock = 0;
      }
      try {
        if (lastBlock != 0) {
          bufLen += cipher.doFinal(block, 0, 16, plain, bufLen);
        } else {
          bufLen += cipher.update(block, 0, 16, plain, bufLen);
        }
      } catch (Exception e) {
        throw new IOException("failed to decrypt: " + e.getMessage());
      }
      if (readPos > 0 && bufLen - readPos == 0) {
        // all bytes were cut from head
        readPos = bufLen = 0;
      }
    }
    if (lastBlock != 0) {
      // check padding
      byte padlen = plain[bufLen - 1];
      if (padlen < 0 || padlen > 16) {
        throw new IOException("bad padlen");
      }
      for (int i = bufLen - padlen + 1; i < bufLen; i++) {
        if (plain[i] != padlen) {
          throw new IOException("bad padding");
        }
      }
      // Cuts the padding from the end and sets eof, so reads return -1 once the remaining bytes
      // are taken.
      bufLen -= padlen;
      eof = true;
    }
  }
}
