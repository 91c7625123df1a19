/*
 * A logging contract with five levels plus a level check. The default methods map short and
 * alternate names onto these, so an implementation only has to write the abstract methods.
 */
package com.pelvitec.activesync.logging;

/**
 * Logger2
 *
 */
public interface Logger2 {

    void verbose(String tag, String msg);

    /**
     * The throwable is folded into the message through its toString, so the logger never receives
     * the throwable itself.
     */
    default void verbose(String tag, String msg, Throwable throwable) {
        verbose(tag, msg + ": " + throwable);
    }

    boolean isLoggable(LogLevel level);

    void debug(String tag, String msg);

    default void debug(String tag, String msg, Throwable throwable) {
        debug(tag, msg + ": " + throwable);
    }

    void info(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg);

    /**
     * Warn and error keep the throwable as a separate argument, unlike verbose and debug.
     */
    void warn(String tag, String msg, Throwable throwable);

    void error(String tag, String msg, Throwable throwable);

    // Short and java.util.logging-style names the protocol classes call.
    default void v(String tag, String msg) { verbose(tag, msg); }

    default void d(String tag, String msg) { debug(tag, msg); }

    default void i(String tag, String msg) { info(tag, msg); }

    default void w(String tag, String msg) { warn(tag, msg); }

    default void w(String tag, String msg, Throwable throwable) { warn(tag, msg, throwable); }

    default void e(String tag, String msg) { error(tag, msg); }

    default void e(String tag, String msg, Throwable throwable) { error(tag, msg, throwable); }

    /**
     * log and fine go to debug, finest goes to verbose, warning goes to warn, and logException and
     * severe go to error.
     */
    default void log(String tag, String msg) { debug(tag, msg); }

    default void logException(String tag, String msg, Throwable throwable) { error(tag, msg, throwable); }

    default void finest(String tag, String msg) { verbose(tag, msg); }

    default void fine(String tag, String msg) { debug(tag, msg); }

    default void warning(String tag, String msg) { warn(tag, msg); }

    default void severe(String tag, String msg) { error(tag, msg); }
}
