/*
 * Contract for keepalive scheduling: delays from last activity and keepalive time, plus tick and
 * state callbacks.
 */
package com.pelvitec.connection;

public interface KeepAliveStrategy {
    long scheduleDelay(long lastActivityTime, long keepAliveTime);

    long scheduleDelayIf(long lastActivityTime, long keepAliveTime, boolean keepaliveAcked);

    void onTick();

    void onStateChanged(boolean success);
}
