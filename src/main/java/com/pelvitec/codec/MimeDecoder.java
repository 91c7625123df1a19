/*
 * Decodes MIME encoded words of the form =?charset?B or Q?text?= inside header text.
 * decodeEncodedWords finds each =? ... ?= span and hands it to decodeEncodedWord. That method
 * splits out the charset, encoding and text, maps the charset through CharsetUtil and decodes with
 * base64 or quoted-printable. Spans it cannot decode are copied unchanged. The byte-level decoders
 * read a stream over the US-ASCII bytes of the text and stop quietly at an IOException, returning
 * what was read so far.
 */
package com.pelvitec.codec;

import org.apache.james.mime4j.codec.Base64InputStream;
import org.apache.james.mime4j.util.CharsetUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class MimeDecoder
{
  public static byte[] decodeQuotedPrintableBytes(String text)
  {
    ByteArrayOutputStream ostr = new ByteArrayOutputStream();
    try {
      byte[] textBytes = text.getBytes("US-ASCII");
      QuotedPrintableInputStream istr = new QuotedPrintableInputStream(new ByteArrayInputStream(textBytes));

      for (int value = istr.read(); value != -1; value = istr.read()) {
        ostr.write(value);
      }
    }
    catch (IOException localIOException)
    {
    }
    return ostr.toByteArray();
  }

  public static byte[] decodeBase64Bytes(String text)
  {
    ByteArrayOutputStream ostr = new ByteArrayOutputStream();
    try {
      byte[] textBytes = text.getBytes("US-ASCII");
      Base64InputStream istr = new Base64InputStream(new ByteArrayInputStream(textBytes));

      for (int value = istr.read(); value != -1; value = istr.read()) {
        ostr.write(value);
      }
    }
    catch (IOException localIOException)
    {
    }
    return ostr.toByteArray();
  }

  public static String decodeBase64(String text, String charSet)
    throws UnsupportedEncodingException
  {
    byte[] rawBytes = decodeBase64Bytes(text);
    return new String(rawBytes, charSet);
  }

  public static String decodeQuotedPrintable(String text, String charSet)
    throws UnsupportedEncodingException
  {
    StringBuilder buf = new StringBuilder();
    // Q encoding writes a space as an underscore, so each '_' becomes =20 before quoted-printable
    // decoding; e.g. a_b becomes a=20b and decodes to "a b".
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch == '_')
        buf.append("=20");
      else {
        buf.append(ch);
      }
    }
    byte[] rawBytes = decodeQuotedPrintableBytes(buf.toString());
    return new String(rawBytes, charSet);
  }

  public static String decodeEncodedWords(String word)
  {
    if (word.indexOf("=?") == -1) return word;
    StringBuilder result = new StringBuilder();

    int startIndex = 0;
    int endIndex = -1;
    // blank text between two decoded words is dropped
    boolean previousDecoded = false;
    for (;;)
    {
      int wordIndex = word.indexOf("=?", startIndex);
      // The nested search finds the '?' that opens the encoded text, so Q text starting with '='
      // is not read as the end; e.g. in =?utf-8?Q?=41?= the first '?=' (index 9) is skipped and
      // the real end at 13 is found.
      int questionIndex = wordIndex != -1 ? word.indexOf(63, word.indexOf(63, wordIndex + 4) + 1) : -1;
      endIndex = questionIndex != -1 ? word.indexOf("?=", questionIndex + 1) : wordIndex != -1 ? word.indexOf("?=", wordIndex + 2) : -1;
      if (endIndex == -1)
      {
        // No further encoded word: if nothing was found at all the input is returned unchanged,
        // otherwise the remaining tail is appended after the loop.
        if (startIndex != 0) break;
        return word;
      }
      // endIndex now points just past '?=', the exclusive end of the encoded word.
      endIndex += 2;
      String intervening = word.substring(startIndex, wordIndex);
      String decodedWord = decodeEncodedWord(word, wordIndex, endIndex);
      if (decodedWord != null) {
        // Whitespace between two decoded words is dropped, so adjacent encoded words join without
        // a space; any other text in between is kept.
        if (!previousDecoded || !CharsetUtil.isWhitespace(intervening)) result.append(intervening);
        result.append(decodedWord);
      } else {
        result.append(intervening);
        result.append(word.substring(wordIndex, endIndex));
      }
      previousDecoded = decodedWord != null;
      startIndex = endIndex;
    }
    result.append(word.substring(startIndex));
    return result.toString();
  }

  private static String decodeEncodedWord(String word, int startIndex, int endIndex)
  {
    int firstQuestionIndex = word.indexOf(63, startIndex + 2);
    // A '?' right before the closing '?=' means a field is missing, e.g. =?utf-8?= ; null leaves
    // such a span literal.
    if (firstQuestionIndex == endIndex - 2) return null;
    int secondQuestionIndex = word.indexOf(63, firstQuestionIndex + 1);
    if (secondQuestionIndex == endIndex - 2) return null;
    String charset = word.substring(startIndex + 2, firstQuestionIndex);
    String encoding = word.substring(firstQuestionIndex + 1, secondQuestionIndex);
    String encodedText = word.substring(secondQuestionIndex + 1, endIndex - 2);
    String canonicalCharset = CharsetUtil.toJavaCharset(charset);
    if (canonicalCharset == null) return null;
    if (!CharsetUtil.isDecodingSupported(canonicalCharset)) return null;
    String decodedText = null;
    // Empty encoded text also yields null, so =?utf-8?Q??= stays literal.
    if (encodedText.length() == 0) return decodedText;
    // An encoding letter other than Q or B leaves decodedText null; charset and runtime errors
    // during decoding are swallowed and also give null.
    try {
      if (encoding.equalsIgnoreCase("Q"))
        decodedText = decodeQuotedPrintable(encodedText, canonicalCharset);
      else if (encoding.equalsIgnoreCase("B"))
        decodedText = decodeBase64(encodedText, canonicalCharset);
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException)
    {
    }
    catch (RuntimeException localRuntimeException) {
    }
    return decodedText;
  }
}
