/*
 * A single hook with no arguments, which Request uses to forward an abort.
 */
package com.pelvitec.activesync.http;

/**
 * Callback
 */
public interface Callback {
    void invoke();
}
