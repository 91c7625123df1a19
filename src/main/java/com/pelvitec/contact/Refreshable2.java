package com.pelvitec.contact;

public interface Refreshable2
{
    /**
     * Takes no arguments and returns nothing, so anything needed to refresh must already be held
     * by the implementer.
     */
    public abstract void refresh();
}
