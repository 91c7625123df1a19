package com.pelvitec.activesync.logging;

/**
 * Log Level
 *
 */
public enum LogLevel {

    /**
     * Verbose log level.
     */
    V,

    /**
     * Debug log level.
     */
    D,

    /**
     * Info log level.
     */
    I,

    /**
     * Warning log level.
     */
    W,

    /**
     * Error log level.
     */
    E
}
