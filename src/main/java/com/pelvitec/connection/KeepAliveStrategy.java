package com.pelvitec.connection;

public interface KeepAliveStrategy {
    long scheduleDelay(long currentTime, long aHandle);

    long scheduleDelayIf(long startTime, long aHandle, boolean add);

    void onTick();

    void onStateChanged(boolean enabled);
}
