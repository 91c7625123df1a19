/*
 * A Listenable whose processing callers can start, pause and stop.
 */
package com.pelvitec.sync.listeners;

public interface Controller
    extends Listenable
{
    public void start();

    public void pause();
    
    public void stop();
}
