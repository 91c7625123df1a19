package com.pelvitec.activesync.logging;

/**
 * Logger2
 *
 */
public interface Logger2 {

    void verbose(String tag, String msg);

    void verbose(String tag, String msg, Throwable throwable);

    /**
     * Only verbose and debug also take a Throwable. info, warn and error take only a message.
     */
    boolean isLoggable(LogLevel level);

    void debug(String tag, String msg);

    void debug(String tag, String msg, Throwable throwable);

    void info(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg);
}
