/*
 * Runnable base that carries one int, set at construction, for subclasses to use in run.
 */
package com.pelvitec.Z7.app;

//---------------------------------
public abstract class IntRunnable
implements Runnable {
    
    protected int value;

    // -----------------------
    public IntRunnable( int _value)
    {
        value = _value;
    }
}
