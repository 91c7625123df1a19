/*
 * Static Base64 entry points that size a buffer, run a Base64Decoder or Base64Encoder over the
 * whole input in one pass, and return the bytes. Decoding allocates an estimated size first and
 * trims it afterwards. Encoding computes the exact output length first, so its buffer is returned
 * as is. The one-argument overloads pass flags 0.
 */
package com.pelvitec.codec;

import java.io.UnsupportedEncodingException;

public class Base64
{
  public static byte[] decode(String str, int flags)
  {
    // getBytes() with no charset uses the platform default charset.
    return decode(str.getBytes(), flags);
  }

  static public byte[] decode(byte[] in, int flags)
  {
    return decode(in, 0, in.length, flags);
  }

  static public byte[] decode(byte[] input, int offset, int len, int flags)
  {
    // The buffer holds len*3/4 bytes, e.g. 8 input characters give 6; when the decoder produces
    // fewer, the copy below trims the array to outputLength.
    Base64Decoder decoder = new Base64Decoder(flags, new byte[len * 3 / 4]);

    if (!decoder.process(input, offset, len, true)) {
      throw new IllegalArgumentException("bad base-64");
    }

    if (decoder.outputLength == decoder.output.length) {
      return decoder.output;
    } else {
      byte[] temp = new byte[decoder.outputLength];
      System.arraycopy(decoder.output, 0, temp, 0, decoder.outputLength);
      return temp;
    }
  }

  static public String encodeToString(byte[] in, int flags) {
    try {
      return new String(encode(in, flags), "US-ASCII");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }

  static public byte[] encode(byte[] in, int flags)
  {
    return encode(in, 0, in.length, flags);
  }

  static public byte[] encode(byte[] input, int offset, int len, int flags)
  {
    Base64Encoder encoder = new Base64Encoder(flags, null);

    // Each full 3-byte group gives 4 characters; e.g. len 10 gives 12, plus 4 with padding for the
    // leftover byte (16), or plus 2 without padding (14).
    int output_len = len /3 *4;

    if (encoder.doPadding)
    {
      if (len%3>0)
      {
        output_len += 4;
      }
    }
    else
    {
      switch (len % 3) {
        case 1:
          output_len += 2;
          break;
        case 2:
          output_len += 3;
      }

    }

    if ((encoder.doNewline) && (len > 0))
    {
      // Counts one break per started 57-byte input line (76 output characters), two bytes each
      // when doCr is set; e.g. len 58 adds 2 breaks.
      output_len += ((len-1)/57+1) * ((encoder.doCr) ? 2 : 1);
    }

    encoder.output = new byte[output_len];
    encoder.process(input, offset, len, true);

    assert (encoder.outputLength == output_len);

    return encoder.output;
  }

  // The same codec without flags (default flags), as the password and trigger callers use it.
  static public byte[] encode(byte[] in)
  {
    return encode(in, 0);
  }

  static public byte[] decode(byte[] in)
  {
    return decode(in, 0);
  }

  static public byte[] decode(String str)
  {
    return decode(str, 0);
  }

  static public byte[] decodeBytes(byte[] in)
  {
    return decode(in, 0);
  }

  static public byte[] decodeString(String str)
  {
    return decode(str, 0);
  }

  private Base64()
  {
  }
}
