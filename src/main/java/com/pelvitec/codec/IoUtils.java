/*
 * Stream helpers for copying, counting and reading a stream into a string through fixed-size
 * buffers, plus a quiet close. None of the reading methods closes the stream it reads.
 * LINE_SEPARATOR is captured once, in the static block.
 */
package com.pelvitec.codec;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class IoUtils
{
  public static final String LINE_SEPARATOR;
  public static final char SEPARATOR_CHAR = File.separatorChar;

  public static void closeQuietly(Closeable c)
  {
    // Null is ignored and an IOException from close is swallowed; other exceptions still
    // propagate.
    if (c == null)
      return;
    try
    {
      c.close();
    }
    catch (IOException localIOException)
    {
    }
  }

  public static int copyToInt(InputStream src, OutputStream dst)
    throws IOException
  {
    long n = copy(src, dst);
    // A count above Integer.MAX_VALUE is reported as -1 rather than cast to a wrong value; the
    // copy has already finished by then.
    if (n > Integer.MAX_VALUE) {
      return -1;
    }
    return (int)n;
  }

  public static long copy(InputStream src, OutputStream dst)
    throws IOException
  {
    long length = 0L;
    byte[] buffer = new byte[4096];

    int bytesRead = 0;
    // Each pass writes only bytesRead bytes, so a short final read copies no stale buffer
    // contents.
    while ((-1 != (bytesRead = src.read(buffer)))) {
      dst.write(buffer, 0, bytesRead);
      length += bytesRead;
    }

    return length;
  }

  public static int countBytes(InputStream in)
    throws IOException
  {
    int count = 0;
    byte[] buffer = new byte[1024];

    int nRead = 0;
    while ((nRead = in.read(buffer)) != -1) {
      count += nRead;
    }

    return count;
  }

  public static String readToString(InputStream inputStream, Charset encoding)
    throws IOException
  {
    char[] buffer = new char[1024];

    Reader in = new InputStreamReader(inputStream, encoding);
    Writer out = new StringWriter();

    int n = 0;
    while (-1 != (n = in.read(buffer))) {
      out.write(buffer, 0, n);
    }

    return out.toString();
  }

  /**
   * Reads the stream to its end in the given charset; the stream is left open.
   */
  public static String convertStreamToString(InputStream inputStream, Charset encoding)
    throws IOException
  {
    return readToString(inputStream, encoding);
  }

  /**
   * Reads and drops the rest of the stream; returns the number of bytes skipped.
   */
  public static int skipInputStream(InputStream in)
    throws IOException
  {
    return countBytes(in);
  }

  static
  {
    StringWriter sw = new StringWriter(4);
    // PrintWriter.println writes the platform line ending, so the string holds exactly that
    // ending, e.g. \n or \r\n.
    new PrintWriter(sw).println();
    LINE_SEPARATOR = sw.toString();
  }
}
