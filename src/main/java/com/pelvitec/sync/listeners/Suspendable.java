/*
 * A Listenable that can be resumed and asked whether it is suspended.
 */
package com.pelvitec.sync.listeners;

public interface Suspendable
    extends Listenable
{
    public void resume();

    public boolean isSuspended();
}
