/*
 * Appends an HMAC tag to written data. Every byte passes through the Mac and on to the wrapped
 * stream. perform() then writes the 16-byte tag and flushes. HmacInputStream reads this layout
 * back.
 */
package com.pelvitec.crypto;

import com.pelvitec.provisioning.IoTask;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacOutputStream extends OutputStream implements IoTask {

  private OutputStream output;

  private Mac mac;

  public HmacOutputStream(byte[] key, OutputStream output, int algorithm) throws Exception {
    this.output = output;
    this.mac = createHmac(key, algorithm);
  }

  /**
   * Algorithm 1 selects HmacMD5 and 2 selects HmacSHA1. Any other value throws, and the key spec
   * is labelled with the same hash name.
   */
  public static Mac createHmac(byte[] key, int algorithm) throws Exception {

    Mac mac;
    String macName;
    switch (algorithm) {
        case 1: macName = "MD5"; break;
        case 2: macName = "SHA1"; break;
        default:
          throw new Exception("unknown hash algorithm");
    }
    try {
      mac = Mac.getInstance("Hmac" + macName);
    } catch (NoSuchAlgorithmException e) {
      mac = Mac.getInstance("Hmac" + macName);
    }
    mac.init(new SecretKeySpec(key, macName));
    return mac;
  }

  @Override
  public void write(int b) throws IOException {
    mac.update((byte) (b & 0xff));
    output.write(b);
  }

  @Override
  public void write(byte[] b, int pos, int len) throws IOException {
    mac.update(b, pos, len);
    output.write(b, pos, len);
  }

  @Override
  public void close() throws IOException {
    output.close();
  }

  @Override
  public void perform() throws IOException {
    // Must come after all payload writes, since any bytes written afterwards are not covered by
    // the tag. doFinal also resets the Mac.
    byte[] mac = EncryptionHelper.truncateTo16(this.mac.doFinal());
    output.write(mac);
    output.flush();
    if (output instanceof IoTask) {
      ((IoTask) output).perform();
    }
  }
}
