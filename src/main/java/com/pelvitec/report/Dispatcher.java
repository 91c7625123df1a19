/*
 * Moves records from a Recordable into a ReportChannel, reporting through a Lifecycle.
 */
package com.pelvitec.report;

import com.pelvitec.report.protocol.ReportChannel;

public interface Dispatcher
{
    void process( ReportChannel channel, Recordable source, Lifecycle listener );
}
