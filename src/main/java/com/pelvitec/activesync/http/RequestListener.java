/*
 * Start and finish hooks that are registered with an HttpClient2.
 */
package com.pelvitec.activesync.http;

/**
 * RequestListener
 *
 */
public interface RequestListener {

    public void onRequestStart();

    public void onFinish();
}
