/*
 * Encrypts written bytes with AES/CBC in 16-byte blocks in the format PaddedDecryptingInputStream
 * reads: an encrypted random nonce block, then the data, then padding. Bytes collect in block, and
 * each full block is encrypted and written at once. perform pads the partial block, finishes the
 * cipher, flushes and forwards perform to the wrapped stream if it is an IoTask. perform has to
 * run before close, which only closes the wrapped stream.
 */
package com.pelvitec.crypto;

import com.pelvitec.provisioning.IoTask;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PaddedEncryptingOutputStream extends OutputStream implements IoTask {

  private final OutputStream output;

  private final Cipher cipher;

  // current block for encryption
  private final byte[] block = new byte[16];

  private int blockPos = 0;

  private boolean first = true;


  public PaddedEncryptingOutputStream(byte[] key, OutputStream output) throws InvalidAlgorithmParameterException,
    InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

    this.output = output;
    cipher = Cipher.getInstance("AES/CBC/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(EncryptionHelper.iv));
  }

  @Override
  public void write(int b) throws IOException {
    block[blockPos++] = (byte) (b & 0xff);
    if (blockPos == 16) {
      flushBlock(false);
    }
  }

  @Override
  public void write(byte[] b, int pos, int len) throws IOException {
    while (len > 0) {
      int n = Math.min(len, 16 - blockPos);
      System.arraycopy(b, pos, block, blockPos, n);
      blockPos += n;
      pos += n;
      len -= n;
      if (blockPos == 16) {
        flushBlock(false);
      }
    }
  }

  @Override
  public void close() throws IOException {
    output.close();
  }

  @Override
  public void perform() throws IOException {
    // A full block is flushed at once, so blockPos is 0 to 15 here and pad 1 to 16; e.g. 5
    // leftover bytes get 11 bytes of value 11.
    int pad = 16 - blockPos;
    while (blockPos < 16) {
      block[blockPos++] = (byte) pad;
    }
    flushBlock(true);
    output.flush();
    if (output instanceof IoTask) {
      ((IoTask) output).perform();
    }
  }

  private void flushBlock(boolean lastBlock) throws IOException {
    try {
      // The nonce is written with the first flushed block, so nothing reaches the output before
      // one block is full or perform runs.
      if (first) {
        first = false;
        byte[] nonce = new byte[16];
        EncryptionHelper.writeNonce(nonce, 0);
        cipher.update(nonce, 0, 16, nonce);
        output.write(nonce);
      }

      if (lastBlock) {
        // Cipher accepts the same array as input and output, so the block is encrypted in place.
        cipher.doFinal(block, 0, 16, block);
      } else {
        cipher.update(block, 0, 16, block);
      }
      output.write(block);
      blockPos = 0;
    } catch (Exception ex) {
      throw new IOException("failed to encrypt: " + ex.getMessage());
    }
  }
}
