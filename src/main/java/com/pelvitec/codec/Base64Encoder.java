package com.pelvitec.codec;

/**
 * The base-64 encoder: Base64.encode and an encoding Base64OutputStream use it.
 * Flags: 1 no padding, 2 no line breaks, 4 CRLF line ends, 8 URL-safe alphabet. Lines hold 76
 * characters (57 input bytes), and output that wraps ends with a line break. Input that does not
 * fill a group is held back until the next call or the finishing one.
 */
class Base64Encoder extends Base64Coder
{
  private static final byte[] STANDARD =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
  private static final byte[] URL_SAFE =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes();
  private static final int LINE_GROUPS = 19;

  public final boolean doPadding;
  public final boolean doNewline;
  public final boolean doCr;
  private final byte[] alphabet;
  private final byte[] tail = new byte[2];
  private int tailLength;
  private int groups;

  public Base64Encoder(int flags, byte[] output)
  {
    this.output = output;
    doPadding = (flags & 1) == 0;
    doNewline = (flags & 2) == 0;
    doCr = (flags & 4) != 0;
    alphabet = (flags & 8) == 0 ? STANDARD : URL_SAFE;
  }

  public int maxOutputSize(int inputLength)
  {
    int len = inputLength + tailLength;
    return len / 3 * 4 + 4 + (doNewline ? (len / 57 + 2) * 2 : 0);
  }

  public boolean process(byte[] input, int offset, int count, boolean finish)
  {
    int op = 0;
    int p = offset;
    int end = offset + count;
    while (tailLength + (end - p) >= 3) {
      int b0 = tailLength > 0 ? tail[0] : input[p++];
      int b1 = tailLength > 1 ? tail[1] : input[p++];
      int b2 = input[p++];
      tailLength = 0;
      int v = (b0 & 0xff) << 16 | (b1 & 0xff) << 8 | (b2 & 0xff);
      output[op++] = alphabet[(v >> 18) & 0x3f];
      output[op++] = alphabet[(v >> 12) & 0x3f];
      output[op++] = alphabet[(v >> 6) & 0x3f];
      output[op++] = alphabet[v & 0x3f];
      if (++groups == LINE_GROUPS && doNewline) {
        op = newline(op);
      }
    }
    while (p < end) {
      tail[tailLength++] = input[p++];
    }
    if (finish) {
      if (tailLength > 0) {
        int v = (tail[0] & 0xff) << 16 | (tailLength > 1 ? (tail[1] & 0xff) << 8 : 0);
        output[op++] = alphabet[(v >> 18) & 0x3f];
        output[op++] = alphabet[(v >> 12) & 0x3f];
        if (tailLength > 1) {
          output[op++] = alphabet[(v >> 6) & 0x3f];
        } else if (doPadding) {
          output[op++] = '=';
        }
        if (doPadding) {
          output[op++] = '=';
        }
        tailLength = 0;
        groups++;
      }
      if (doNewline && groups > 0) {
        op = newline(op);
      }
    }
    outputLength = op;
    return true;
  }

  private int newline(int op)
  {
    if (doCr) {
      output[op++] = '\r';
    }
    output[op++] = '\n';
    groups = 0;
    return op;
  }
}
