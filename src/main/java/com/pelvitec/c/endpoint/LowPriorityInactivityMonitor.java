/*
 * Process-wide batching timer for low-priority messages. Endpoint states register with it, enable
 * starts the countdown when they queue a message, and notifyStates flushes every registered
 * state's queue once and then disarms until the next enable. notifyStates runs on timer expiry
 * through LowPriorityTimeoutRunnable and whenever an endpoint sends or receives data.
 */
package com.pelvitec.c.endpoint;

import com.pelvitec.Z7.common.f.ValueSupplier;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.inactivity.InactivityCallback;
import com.pelvitec.inactivity.InactivityHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LowPriorityInactivityMonitor {

    private InactivityCallback timer;
    private List listeners = Collections.synchronizedList(new ArrayList());
    private static final Object lock = new Object();

    private static volatile LowPriorityInactivityMonitor instance;
    private boolean enabled;


    public static LowPriorityInactivityMonitor getOrCreate(InactivityHandler inactivityHandler, ValueSupplier timeoutSupplier) {
        // Creation needs a positive timeout; with no instance yet and a non-positive one, null is
        // returned. Once an instance exists, later arguments are ignored.
        if (instance == null && (Long) timeoutSupplier.getValue() > 0) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LowPriorityInactivityMonitor(inactivityHandler, timeoutSupplier);
                }
            }
        }
        return instance;
    }


    public static LowPriorityInactivityMonitor getInstance() {
        return instance;
    }

    private LowPriorityInactivityMonitor(InactivityHandler inactivityHandler, ValueSupplier lowPriorityTimeoutSupplier) {
        Z7Logger.fine("EndpointInactivityCallback", "lowPriorityTimeout=" + lowPriorityTimeoutSupplier.getValue());
        // enabled is still false here, so the timer is created with that flag.
        timer = inactivityHandler.createCallback(
                "lowPriorityEventInactivity",  lowPriorityTimeoutSupplier, new LowPriorityTimeoutRunnable(this), enabled);
    }


    public void notifyStates() {
        Z7Logger.fine("EndpointInactivityCallback", "notifyEndpointStates enabled=" + enabled);
        if (enabled) {
            synchronized (listeners) {
                // Checked again under the lock, so concurrent callers flush only once per enable.
                if (enabled) {
                    enabled = false;
                    timer.disable();
                    for (Object listener : listeners) {
                        ((EndpointState) listener).flushQueue();
                    }
                }
            }
        }
    }


    public void addListener(EndpointState listener) {
        listeners.add(listener);
    }

    public void enable() {
        synchronized (listeners) {
            enabled = true;
            // Each enable restarts the countdown, so the flush waits for a full timeout after the
            // latest queued message.
            timer.observeActivity();
        }
    }
}
