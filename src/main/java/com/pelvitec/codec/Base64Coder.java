/*
 * Shared base for the Base64 coders: process fills output and sets outputLength; maxOutputSize
 * tells callers how large output must be.
 */
package com.pelvitec.codec;

abstract class Base64Coder
{
  public byte[] output;
  public int outputLength;

  public abstract boolean process(byte[] input, int offset, int count, boolean finish);

  public abstract int maxOutputSize(int inputLength);
}
