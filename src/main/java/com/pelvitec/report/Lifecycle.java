package com.pelvitec.report;

/**
 * ReportController implements this; its stop pauses the output instead of stopping it.
 */
public interface Lifecycle
{
    void start();

    void stop();

    /** The dispatcher has handed every record to the channel. */
    void complete();
}
