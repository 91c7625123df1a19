/*
 * One transmission: start on a stream, add records, finish, then execute to send, with
 * ResultListeners told the outcome.
 */
package com.pelvitec.report.protocol;

import com.pelvitec.analytics.report.record.Record;

import java.io.OutputStream;
import java.util.Map;

public interface ReportChannel
{
    void reset();

    boolean start( OutputStream outputStream );

    boolean add( Record record );

    boolean finish();

    boolean execute( Map params );

    void addListener( ResultListener listener );
}
