/*
 * Receives the outcome of a sent report as success or failure.
 */
package com.pelvitec.report.protocol;

public interface ResultListener
{
    void onSuccess( Object result );

    void onFailure( Object result );
}
