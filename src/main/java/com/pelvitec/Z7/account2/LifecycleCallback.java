package com.pelvitec.Z7.account2;

/**
 * Callback with additional start and stop notifications.
 */
public interface LifecycleCallback extends Callback {


    /**
     * BaseLifecycleListener supplies empty defaults for these methods and onResult.
     */
    public void onStart();

    public void onStop();
}
