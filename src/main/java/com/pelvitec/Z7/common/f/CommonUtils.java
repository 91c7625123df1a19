/*
 * Stateless static helpers: digit scanning in strings, quiet closing, file copy, move and
 * recursive delete, text join and split, local address lookup, thread start, and calendar
 * arithmetic with 0-based months for recurrence rules. The short aliases forward to indexOfDigit,
 * indexOfNonDigit and closeQuietly. copyFile closes both channels through closeQuietly and passes
 * any failure to the caller unchanged through rethrow.
 */
package com.pelvitec.Z7.common.f;

import com.pelvitec.Z7.shared.Z7Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import com.pelvitec.Z7.common.BuildInfo;

public class CommonUtils {

  private static final int[] DAYS_IN_MONTH = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

  /**
   * Returns the index of the next non-digit character starting at the index
   * provided. Returns -1 if the string argument is null.
   */
  public static int indexOfNonDigit(String string, int start) {

    if (string == null || start >= string.length()) {
      return -1;
    }

    // A negative start counts as 0, and Character.isDigit also accepts non-ASCII digits; "12ab"
    // from 0 gives 2, while "123" runs off the end and gives -1.
    start = start < 0 ? 0 : start;

    while (start < string.length()) {
      char c = string.charAt(start);

      if ( !Character.isDigit(c)) {
        return start;
      }

      start++;
    }

    return -1;
  }

  /**
   * Returns the index of the next digit character starting at the index
   * provided. Returns -1 if the string argument is null or there are no more
   * digits at the end of this string.
   */
  public static int indexOfDigit(String string, int start) {

    if (string == null || start >= string.length()) {
      return -1;
    }

    // Same scan with the test inverted: "ab3" from 0 gives 2.
    start = start < 0 ? 0 : start;

    while (start < string.length()) {
      char c = string.charAt(start);

      if (Character.isDigit(c)) {
        return start;
      }

      start++;
    }

    return -1;
  }
  
  // The names some callers use for the helpers here.
  public static int findNextNumber(String string, int start) {
    return indexOfDigit(string, start);
  }

  public static int findNextNonNumber(String string, int start) {
    return indexOfNonDigit(string, start);
  }

  public static void safeClose(final Closeable closeable) {
    closeQuietly(closeable);
  }

  /** The client build reported to the relay: the build version. */
  public static String getClientBuild() {
    return BuildInfo.BUILD_VERSION;
  }

  public static TimeZone getDefaultTimeZone() {
    return TimeZone.getDefault();
  }
  
  /**
   * The thread is started before it is returned, and it inherits daemon status and priority from
   * the caller's thread.
   */
  public static final Thread startThread(final Runnable toRun, final String name) {
    final Thread thread = new Thread(toRun, name);
    thread.start();
    return thread;
  }
  
  public static String stripQuotes(String names) {
    // Removes each character with code 63, each single or double quote and each percent sign, then
    // trims; a null argument throws.
    return names.replace(""+(char)63,"").replace("'", "").replace("\"", "").replace("%", "").trim() ;
  }
  
  public static String getLocalIpAddress() {
    // Takes the first non-loopback address in enumeration order, which may be IPv4 or IPv6;
    // finding none or a SocketException yields an empty string.
    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if ( !inetAddress.isLoopbackAddress()) {
            return inetAddress.getHostAddress().toString();
          }
        }
      }
    }
    catch (SocketException ex) {
    }
    return "";
  }

  /**
   * Moves a file from one location to another.
   * @param source source file name
   * @param destination destination file name
   */
  public static void moveFile(File source, File destination) throws IOException {
    copyFile(source, destination);
    // The source is deleted only after copyFile returns without throwing.
    source.delete();
  }

  /**
   * Copies a file from one location to another.
   * @param source source file name
   * @param destination destination file name
   */
  public static void copyFile(File source, File destination) throws IOException {
    FileChannel srcChannel = null;
    FileChannel dstChannel = null;

    try {
      if (!destination.exists()) {
        destination.getParentFile().mkdirs();
        destination.createNewFile(); 
      }

      srcChannel = new FileInputStream(source).getChannel();
      dstChannel = new FileOutputStream(destination).getChannel();

      try {
        srcChannel.transferTo(0L, srcChannel.size(), dstChannel);

      } catch (IOException e) {
        throw e;
      } finally {
        // safe close channels
        closeQuietly(srcChannel);
        closeQuietly(dstChannel);
      }

    } catch (Throwable t) {
      // rethrow throws t itself, unwrapped, so callers see the original IOException or error; it
      // never returns.
      throw rethrow(t); 
    }
  }

  public static void closeQuietly(final Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      }
      catch (Throwable ex) {
        // Any Throwable from close is logged at the finest level and dropped.
        Z7Logger.finest("Utils", "Failed to safeclose " + closeable, ex);
      }
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }

  public static String join(final List parts, final String delimiter) {

    if (parts == null) {
      return "";
    }

    StringBuilder strBuilder = new StringBuilder();

    for (String item: (List<String>)parts) {
      strBuilder.append(item);
      strBuilder.append(delimiter);
    }

    // Each item is followed by the delimiter, so one delimiter length is cut: ["a","b"] with ","
    // builds "a,b," and then becomes "a,b".
    if (strBuilder.length() > 0) {
      // chop the last delimiter
      strBuilder.setLength(strBuilder.length() - String.valueOf(delimiter).length());
    }

    return strBuilder.toString();
  }

  public static ArrayList split(String str, String delim) {
    ArrayList<String> result = new ArrayList<String>();
    // Adjacent delimiters yield no empty token, but whitespace tokens trim to "": "a,,b" gives [a,
    // b], while "a, ,b" gives [a, "", b].
    StringTokenizer tk = new StringTokenizer(str, delim);

    while (tk.hasMoreTokens()) {
      result.add(tk.nextToken().trim());
    }
    return result;
  }
  
  public static void logIpc(String TAG, String message){
    Z7Logger.info(TAG, "[Z7-IPC] " + message);
  }

  public static boolean deleteRecursively(final File dir) {
    if (dir.isDirectory()) {
      String[] children = dir.list();
      for (int i = 0; i < children.length; i++) {
        // Deletion is depth-first; the first failed delete returns false and leaves the remaining
        // entries in place.
        boolean success = deleteRecursively(new File(dir, children[i]));
        if ( !success) {
          return false;
        }
      }
    }
    return dir.delete();
  }


  // Calendar arithmetic of the recurrence rules (sync/Z7RecurrenceRule). Months are 0-based, as
  // in Calendar.MONTH.

  public static void setCalTime(Calendar cal, int hour, int minute, int second, int millis) {
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    cal.set(Calendar.SECOND, second);
    cal.set(Calendar.MILLISECOND, millis);
  }

  public static int getDaysBetween(int month1, int day1, int year1, int month2, int day2, int year2) {
    // Midnight UTC has no daylight-saving shifts, so the difference divides evenly into days:
    // month 1 day 28 to month 2 day 1 gives 2 in a leap year and 1 otherwise. An earlier second
    // date gives a negative count.
    TimeZone utc = TimeZone.getTimeZone("UTC");
    GregorianCalendar from = new GregorianCalendar(utc);
    from.clear();
    from.set(year1, month1, day1);
    GregorianCalendar to = new GregorianCalendar(utc);
    to.clear();
    to.set(year2, month2, day2);
    return (int) ((to.getTimeInMillis() - from.getTimeInMillis()) / (24L * 60 * 60 * 1000));
  }

  public static int getNumDays(int month, int year) {
    // getActualMaximum honours leap years: month 1 gives 29 in a leap year and 28 otherwise.
    GregorianCalendar cal = new GregorianCalendar(year, month, 1);
    return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
  }

  public static int getMonthsBetween(int month1, int year1, int month2, int year2) {
    // Days are ignored: month 11 of one year to month 1 of the next gives 12 + (1 - 11) = 2.
    return (year2 - year1) * 12 + (month2 - month1);
  }

  public static Date fillAndGetDate(int year, int month, int day, int hour, int minute, int second,
      int millis, TimeZone tz) {
    GregorianCalendar cal = new GregorianCalendar(tz);
    // clear() removes the current time the calendar starts with, so fields not set stay zero; the
    // lenient calendar rolls day 32 of month 0 to day 1 of month 1.
    cal.clear();
    cal.set(year, month, day, hour, minute, second);
    cal.set(Calendar.MILLISECOND, millis);
    return cal.getTime();
  }
}
