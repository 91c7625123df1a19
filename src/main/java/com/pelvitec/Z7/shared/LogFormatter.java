/*
 * Formats java.util.logging records as text: a zero-padded local timestamp, the level, the thread
 * id and logger name in brackets, the message, then any stack trace. It reuses one calendar and
 * two builders across calls, so calls on one instance must not overlap.
 */
package com.pelvitec.Z7.shared;

import android.util.Log;

import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class LogFormatter extends Formatter 
{
  
  private StringBuilder buffer = new StringBuilder(120);
  private Calendar cal = Calendar.getInstance();
  StringBuilder digitBuffer = new StringBuilder(4);
    
  public String format(LogRecord record) 
  {
    // Reads the record time through the Calendar's default time zone.
    cal.setTimeInMillis(record.getMillis());
    buffer.delete(0, buffer.length());
    buffer.append(cal.get(Calendar.YEAR)).append('-');
    // Calendar months are zero-based, hence the +1.
    buffer.append(pad(cal.get(Calendar.MONTH) + 1, 2)).append('-');
    buffer.append(pad(cal.get(Calendar.DAY_OF_MONTH), 2)).append(' ');
    buffer.append(pad(cal.get(Calendar.HOUR_OF_DAY), 2)).append(':');
    buffer.append(pad(cal.get(Calendar.MINUTE), 2)).append(':');
    buffer.append(pad(cal.get(Calendar.SECOND), 2)).append('.');
    buffer.append(pad(cal.get(Calendar.MILLISECOND), 3)).append(' ');
    buffer.append(record.getLevel());
    buffer.append('[').append(record.getThreadID()).append(']');
    buffer.append('[').append(record.getLoggerName()).append(']');
    // Resulting layout: "YYYY-MM-DD HH:mm:ss.SSS LEVEL[thread][logger]message", ending with a
    // newline.
    buffer.append(record.getMessage()).append('\n');
    if (record.getThrown() != null) 
    {
      buffer.append(Log.getStackTraceString(record.getThrown()));
    }
    return buffer.toString();
  }
  
  /**
   * Left-pads with zeros to two or three digits: pad(7, 2) gives "07", pad(45, 3) gives "045" and
   * pad(5, 3) gives "005"; values that are already wide enough print unchanged.
   */
  private String pad(int digit, int length) 
  {
    digitBuffer.delete(0, digitBuffer.length());
    String digitString;
    if (length == 2 && digit >= 10) 
    {
      digitString = String.valueOf(digit);
    }
    else if (length == 3 && digit >= 100) 
    {
      digitString = String.valueOf(digit);
    }  
    else if (length == 2 && digit < 10) 
    {
      digitString = digitBuffer.append('0').append(digit).toString();
    }
    else if (length == 3 && digit < 100 && digit >= 10) 
    {
      digitString = digitBuffer.append('0').append(digit).toString();
    }  
    else if (length == 3 && digit < 10)
    {
      digitString = digitBuffer.append("00").append(digit).toString();
    }
    else 
    {
      for (int i = 0; i < length; i++) 
      {
      }
      digitString = digitBuffer.toString();
    }
    return digitString;
  }

}
