/*
 * Callback that receives records one at a time through accept.
 */
package com.pelvitec.report;

import com.pelvitec.analytics.report.record.Record;

public interface Consumer
{
    void accept( Record record );
}
