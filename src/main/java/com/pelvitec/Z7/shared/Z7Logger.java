/*
 * Provides a static logging facade that echoes messages to logcat and writes them through
 * java.util.logging to rotating files in app storage. init must run once with a context before
 * file logging works: it registers a level listener, opens the files behind a 100-record
 * MemoryHandler and starts a lowest-priority HandlerThread. Each log call then queues a LogRecord
 * to LogHandler, which logs it on that thread and pushes the buffer to disk. The level comes from
 * the global "list_log_level" preference, both at startup and whenever it changes.
 */
package com.pelvitec.Z7.shared;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;

public class Z7Logger 
{

  private Z7Logger() { }

  /**
   * Null until init; while it is null, log calls go only to logcat.
   */
  public static Handler handler;
  public static Logger logger;

  public static Context context;
  private static String loggerName;
  /**
   * Records handed to the logger since the last push, counted by LogHandler on the logging thread.
   */
  static int recordCount = 0;
  static boolean disableParentHandlers = true;
  public static Resources res;
  /**
   * Null until setupFileLogging succeeds, and null again if opening the files fails; readers check
   * for null.
   */
  static MemoryHandler memoryHandler = null;
  
  public static boolean isLoggable(Level level)
  {
    // False before the logger exists, so calls made before init print nothing, not even to logcat.
    return logger == null ? false : logger.isLoggable(level);
  }
  
  public static void init(Context context, String loggerName)
  {
    // Only the first call takes effect; later calls, even with another name, are logged and
    // ignored.
    if (Z7Logger.context == null)
    {
      Z7Logger.context = context;
      // Needs the context to be set already, since it reads the global preferences.
      registerPrefListener();
      Z7Logger.res = context.getResources();
      Z7Logger.loggerName = loggerName;
      // Runs before the handler is created, so messages logged during setup go only to logcat.
      setupFileLogging();
      if (handler == null)
      {
        final HandlerThread thread = new HandlerThread(
          "Z7.Logger",
          Process.THREAD_PRIORITY_LOWEST);
        thread.start();
        handler = new LogHandler(thread.getLooper());
      }
      Thread.setDefaultUncaughtExceptionHandler(
                new LoggingExceptionHandler(
                Thread.getDefaultUncaughtExceptionHandler())
      );
    
      finest("Z7Logger", "Logs initialized.");
    }
    else
    {
      finest("Z7Logger", "Z7logger.init(" + loggerName + ") ignored. Already intialized with " + Z7Logger.loggerName);
    }
  }
  
  public static void reinit()
  {
    setupFileLogging();
  }  
  
  private static void setupFileLogging()
  {
    logger = Logger.getLogger(loggerName);
    if (disableParentHandlers)
    {
      logger.setUseParentHandlers(false);
    }
    
    // On reinit, the old buffer is written and closed before the new files open, so buffered
    // records are neither lost nor sent to moved files.
    if (memoryHandler != null)
    {
      memoryHandler.push();
      memoryHandler.flush();
      memoryHandler.close();
      logger.removeHandler(memoryHandler);
      memoryHandler = null;
    }   
          
    try
    {
      // "%g" is the generation number, so with a limit of 980000 bytes and a count of 4 the files
      // are name.0.log to name.3.log, rotating when one fills; true appends across restarts.
      File log = context.getFileStreamPath(loggerName + ".%g.log");
      
      FileHandler fileHandler = new FileHandler(log.getAbsolutePath(), 980000, 4, true);
      fileHandler.setFormatter(new LogFormatter());

      // A push level of OFF means the buffer never writes on its own; LogHandler and the crash
      // handler push it explicitly.
      memoryHandler = new MemoryHandler(fileHandler, 100, Level.OFF);
      
      logger.addHandler(memoryHandler);
    }
    catch (IOException ex)
    {
      // On failure the logger keeps no file handler and memoryHandler stays null.
      System.out.println("ANSharedCommon" + ex);
    }
    
    applyLogLevelFromPrefs();
  }
  
  public static void applyLogLevelFromPrefs()
  {
    Z7Preferences prefs = PreferencesProvider.forGlobal(context);
    String keyStringLevel = "list_log_level";
    // Stored as a string; the default "7" maps to Level.ALL, and a non-numeric value makes
    // parseInt throw NumberFormatException.
    String strLevel = prefs.getString(keyStringLevel, "7");
    int level = Integer.parseInt(strLevel);
    setLogLevel(level);    
  }
  
  
  public static void log(Level logLevel, String tag, String msg)
  {
    if (handler == null)
    {
      logToLogcat(logLevel, tag, msg);
    }
    else
    {
      // The logcat echo comes in addition to queueing, not instead of it, whenever
      // disableParentHandlers is set (true by default) or resources are missing.
      if (res == null || disableParentHandlers)
      {
        logToLogcat(logLevel, tag, msg);
      }
      
      LogRecord rec = new LogRecord(logLevel, msg);
      rec.setLoggerName(tag);
      // Code 1 is the only message code that LogHandler handles.
      handler.obtainMessage(1, rec).sendToTarget();
    }
  }
  
  public static void log(Level logLevel, String tag, String msg, Throwable e)
  {
    if (handler == null)
    {
      logToLogcat(logLevel, tag, msg, e);
    }
    else
    {
      if (res == null || disableParentHandlers)
      {
        logToLogcat(logLevel, tag, msg, e);
      }    
      LogRecord rec = new LogRecord(logLevel, msg);
      if (e != null)
      {
        rec.setThrown(e);
      }
      rec.setLoggerName(tag);
      handler.obtainMessage(1, rec).sendToTarget();
    }
  }
  
  private static void logToLogcat(Level logLevel, String tag, String msg)
  {
    logToLogcat(logLevel, tag, msg, null);
  }
  
  private static void logToLogcat(Level logLevel, String tag, String msg, Throwable e)
  {
    if (isLoggable(logLevel))
    {
      // FINE maps to debug, INFO to info, WARNING to warn and SEVERE to error; every other level
      // (FINEST, FINER, CONFIG, ALL) maps to verbose.
      if (logLevel.equals(Level.FINE))
      {
        if (e == null)
        {
          Log.d(tag, msg);
        }
        else
        {
          Log.d(tag, msg, e);
        }
      }
      else if (logLevel.equals(Level.INFO))
      {
        if (e == null)
        {
          Log.i(tag, msg);
        }
        else
        {
          Log.i(tag, msg, e);
        }
      }
      else if (logLevel.equals(Level.WARNING))
      {
        if (e == null)
        {
          Log.w(tag, msg);
        }
        else
        {
          Log.w(tag, msg, e);
        }
      }
      else if (logLevel.equals(Level.SEVERE))
      {
        if (e == null)
        {
          Log.e(tag, msg);
        }
        else
        {
          Log.e(tag, msg, e);
        }
      }
      else
      {
        if (e == null)
        {
          Log.v(tag, msg);
        }
        else
        {
          Log.v(tag, msg, e);
        }
      }
    }    
  }
  
  public static void setLogLevel(int level)
  {
    if (logger == null)
    {
      warning("Z7Logger", "log level not set " + level);
    }
    else
    {
      // Starts from the current level, so an unknown number leaves it unchanged.
      Level logLevel = logger.getLevel();
      
      // Example: 4 gives INFO, 6 gives FINER, and 0 to 2 all give SEVERE.
      switch (level)
      {
        case 7:
          logLevel = Level.ALL;
          break;
        case 6:
          logLevel = Level.FINER;
          break;
        case 5:
          logLevel = Level.FINE;
          break;
        case 4:
          logLevel = Level.INFO;
          break;
        case 3:
          logLevel = Level.WARNING;
          break;
        case 2:
        case 1:
        case 0:
          logLevel = Level.SEVERE;
          break;
        default:
          break;
      }
      logger.setLevel(logLevel);
      fine("Z7Logger", "log level set :" + logLevel);
    }
  }
  
  public static void info(String tag, String msg) 
  {
    log(Level.INFO, tag, msg);
  }
  
  public static void info(String tag, String msg, Throwable e) 
  {
    log(Level.INFO, tag, msg, e);
  }

  public static void fine(String tag, String msg) 
  {
    log(Level.FINE, tag, msg);
  }
  
  public static void fine(String tag, String msg, Throwable e) 
  {
    log(Level.FINE, tag, msg, e);
  }

  public static void severe(String tag, String msg) 
  {
    log(Level.SEVERE, tag, msg);
  }
  
  public static void severe(String tag, String msg, Throwable e) 
  {
    log(Level.SEVERE, tag, msg, e);
  }

  public static void warning(String tag, String msg) 
  {
    log(Level.WARNING, tag, msg);
  }
  
  public static void warning(String tag, String msg, Throwable e) 
  {
    log(Level.WARNING, tag, msg, e);
  }
  
  public static void finest(String tag, String msg) 
  {
    log(Level.FINEST, tag, msg);
  }
  
  public static void finest(String tag, String msg, Throwable e) 
  {
    log(Level.FINEST, tag, msg, e);
  } 
 
  // Short forms used across the code: v = FINEST, d = FINE, i = INFO, w = WARNING, e/error = SEVERE.
  public static void v(String tag, String msg) { finest(tag, msg); }

  public static void v(String tag, String msg, Throwable e) { finest(tag, msg, e); }

  public static void d(String tag, String msg) { fine(tag, msg); }

  public static void d(String tag, String msg, Throwable e) { fine(tag, msg, e); }

  public static void debug(String tag, String msg) { fine(tag, msg); }

  public static void verbose(String tag, String msg) { finest(tag, msg); }

  public static void warn(String tag, String msg) { warning(tag, msg); }

  public static void warn(String tag, String msg, Throwable e) { warning(tag, msg, e); }

  public static void i(String tag, String msg) { info(tag, msg); }

  public static void i(String tag, String msg, Throwable e) { info(tag, msg, e); }

  public static void w(String tag, String msg) { warning(tag, msg); }

  public static void w(String tag, String msg, Throwable e) { warning(tag, msg, e); }

  public static void e(String tag, String msg) { severe(tag, msg); }

  public static void e(String tag, String msg, Throwable e) { severe(tag, msg, e); }

  public static void error(String tag, String msg) { severe(tag, msg); }

  public static void error(String tag, String msg, Throwable e) { severe(tag, msg, e); }

  /** Reopens the log files, after they were moved or compressed. */
  public static void resetHandler()
  {
    // Does nothing before init, since file logging needs the context and the logger name.
    if (context != null)
    {
      reinit();
    }
  }
 
  private static void registerPrefListener()
  {
    Z7Preferences prefs = PreferencesProvider.forGlobal(context);
    // LogLevelListener updates the level whenever "list_log_level" changes.
    prefs.registerOnSharedPreferenceChangeListener(new LogLevelListener());          
  }
  
}
