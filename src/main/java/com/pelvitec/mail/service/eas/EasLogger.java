/*
 * Adapts the ActiveSync Logger2 interface onto Z7Logger through one shared instance. Verbose,
 * debug, info, warn and error map to FINEST, FINE, INFO, WARNING and SEVERE.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.activesync.logging.LogLevel;
import com.pelvitec.activesync.logging.Logger2;

import java.util.logging.Level;

public class EasLogger implements Logger2 {

    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    private static EasLogger instance = new EasLogger();

    private EasLogger(){
    }

    public static EasLogger getInstance() {
        return instance;        
    }

    @Override
    public void verbose(String tag, String message) {
        Z7Logger.finest(tag, message);
    }

    @Override
    public void debug(String tag, String message) {
        Z7Logger.fine(tag, message);
    }

    @Override
    public void info(String tag, String message) {
        Z7Logger.info(tag, message);
    }

    @Override
    public void warn(String tag, String message) {
        Z7Logger.warning(tag, message);
    }

    @Override
    public void warn(String tag, String message, Throwable tr) {
        Z7Logger.warning(tag, message, tr);
    }

    @Override
    public void error(String tag, String message) {
        Z7Logger.severe(tag, message);
    }

    @Override
    public void error(String tag, String message, Throwable tr) {
        Z7Logger.severe(tag, message, tr);
    }

    @Override
    public boolean isLoggable(LogLevel level) {
        Level l;
        // Uses the same mapping as the logging methods, and any level not listed is checked as
        // INFO.
        switch (level) {
        case D:
            l = Level.FINE;
            break;
        case I:
            l = Level.INFO;
            break;
        case W:
            l = Level.WARNING;
            break;
        case V:
            l = Level.FINEST;
            break;
        case E:
            l = Level.SEVERE;
            break;
        default:
            l = Level.INFO;
        }
        return Z7Logger.isLoggable(l);
    }

}
