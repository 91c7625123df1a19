package com.pelvitec.activesync.logging;

import java.util.HashMap;
import java.util.Map;

/**
 * LoggerRegistry
 *
 */
public class LoggerRegistry {

    /**
     * Keyed by name. A second register under the same name replaces the first.
     */
    private static Map loggers = new HashMap();

    /**
     * Registers logger in the registry
     *
     * @param name   logger name
     * @param logger logger instance
     */
    public static void register(String name, Logger2 logger) {
        loggers.put(name, logger);
    }

    /**
     * Gets default logger
     *
     * @return default logger
     */
    public static Logger2 getDefaultLogger() {
        // The default logger is just the entry under "_DEFAULT_", so register with that name has
        // the same effect.
        return getLogger("_DEFAULT_");
    }

    /**
     * Sets default logger
     *
     * @param logger logger instance
     */
    public static void setDefaultLogger(Logger2 logger) {
        register("_DEFAULT_", logger);
    }

    /**
     * Gets logger from registry
     *
     * @param name logger name
     * @return logger
     */
    public static Logger2 getLogger(String name) {
        // Returns null for a name never registered.
        return (Logger2) loggers.get(name);
    }
}
