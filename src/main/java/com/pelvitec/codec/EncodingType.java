/*
 * Two constants, B and Q, matching the encoding letters MimeDecoder checks.
 */
package com.pelvitec.codec;

public enum EncodingType
{
  B, Q;
}
