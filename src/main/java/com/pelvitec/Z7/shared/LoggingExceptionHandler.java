/*
 * Installed as the default uncaught-exception handler, it writes a SEVERE record of the crash to
 * the log files, then passes the exception on to the handler that was installed before it.
 */
package com.pelvitec.Z7.shared;

import android.util.Log;

import java.util.logging.Level;
import java.util.logging.LogRecord;

class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler 
{
  
  Thread.UncaughtExceptionHandler prevHandler;
  
  LoggingExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) 
  {
    this.prevHandler = previousHandler;
  }
  
  public void uncaughtException(Thread thread, Throwable ex) 
  {
    try
    {
      // Logs on the crashing thread and flushes at once instead of queueing, so the record is
      // written before the previous handler runs.
      if (Z7Logger.memoryHandler != null && Z7Logger.logger != null)
      {
        LogRecord record = new LogRecord(Level.SEVERE,"Uncaught exception");
        record.setLoggerName("Z7Logger");
        record.setThrown(ex);
        record.setThreadID((int)thread.getId());
        Z7Logger.logger.log(record);
        Z7Logger.memoryHandler.push();
        Z7Logger.memoryHandler.flush();
      }
    }
    catch (Throwable t)
    {
      // If file logging itself fails, the crash still reaches logcat.
      Log.e("Z7Logger", "uncaughtException", ex);
    }
    
    if (prevHandler != null) 
    {
      prevHandler.uncaughtException(thread, ex);
    }

  }
}
