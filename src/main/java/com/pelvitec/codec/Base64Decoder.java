package com.pelvitec.codec;

import java.util.Arrays;

/**
 * The base-64 decoder: Base64.decode and a decoding Base64OutputStream use it.
 * Flag 8 selects the URL-safe alphabet. Line breaks and spaces are skipped; padding is optional,
 * but nothing other than padding and white space may follow it. process returns false on bad
 * input.
 */
class Base64Decoder extends Base64Coder
{
  private static final int SKIP = -1;
  private static final int EQUALS = -2;
  private static final int BAD = -3;

  private final int[] table = new int[256];
  private int bits;
  private int pending;
  private boolean padded;

  public Base64Decoder(int flags, byte[] output)
  {
    this.output = output;
    String alphabet = (flags & 8) == 0
        ? "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        : "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    Arrays.fill(table, BAD);
    for (int i = 0; i < 64; i++) {
      table[alphabet.charAt(i)] = i;
    }
    table['\n'] = SKIP;
    table['\r'] = SKIP;
    table[' '] = SKIP;
    table['\t'] = SKIP;
    table['='] = EQUALS;
  }

  public int maxOutputSize(int inputLength)
  {
    return inputLength * 3 / 4 + 10;
  }

  public boolean process(byte[] input, int offset, int count, boolean finish)
  {
    int op = 0;
    for (int p = offset; p < offset + count; p++) {
      int d = table[input[p] & 0xff];
      if (d == SKIP) {
        continue;
      }
      if (d == BAD) {
        return false;
      }
      if (d == EQUALS) {
        // Padding may only end a group of two or three characters.
        if (!padded && pending < 2) {
          return false;
        }
        padded = true;
        continue;
      }
      if (padded) {
        return false;
      }
      bits = bits << 6 | d;
      if (++pending == 4) {
        output[op++] = (byte) (bits >> 16);
        output[op++] = (byte) (bits >> 8);
        output[op++] = (byte) bits;
        bits = 0;
        pending = 0;
      }
    }
    if (finish) {
      switch (pending) {
        case 0:
          break;
        case 1:
          return false;
        case 2:
          output[op++] = (byte) (bits >> 4);
          break;
        default:
          output[op++] = (byte) (bits >> 10);
          output[op++] = (byte) (bits >> 2);
          break;
      }
      bits = 0;
      pending = 0;
      padded = false;
    }
    outputLength = op;
    return true;
  }
}
