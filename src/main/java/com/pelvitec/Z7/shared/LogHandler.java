/*
 * Runs on the logger's background thread, handing each queued record (message code 1) to the file
 * logger and pushing the buffered records to disk from time to time.
 */
package com.pelvitec.Z7.shared;

import android.os.Handler;
import android.os.Looper;

import java.util.logging.Level;
import java.util.logging.LogRecord;

class LogHandler extends Handler 
{
  
  public LogHandler (Looper looper) 
  {
    super(looper);
  }
  
  @Override
  public void handleMessage(android.os.Message msg) 
  {
    switch (msg.what)
    {
        case 1:
           LogRecord rec = (LogRecord)msg.obj;
           Z7Logger.logger.log(rec);
           Z7Logger.recordCount++;
           // Pushes after 100 records, which is the MemoryHandler buffer size, or at once for
           // WARNING and above.
           if (Z7Logger.recordCount >= 100 || rec.getLevel().intValue() >= Level.WARNING.intValue())
           {
            if (Z7Logger.memoryHandler != null)
            {
                 Z7Logger.memoryHandler.push();
             }
            Z7Logger.recordCount = 0;
          }
    }
  }
  
}
