/*
 * Record source exposing key lookup, a count, the current record and a reset.
 */
package com.pelvitec.report;

import com.pelvitec.analytics.report.record.Record;

public interface Recordable
{
    int indexOf( Object key );

    int size();

    Record current();

    void reset();
}
